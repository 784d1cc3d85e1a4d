/*
 * Records a pending e-mail registration that validates itself on construction, counts code
 * failures by copying, and hides its identifying fields in toString.
 */
package app.velvitix.core.auth.session

import java.util.UUID

/** Ожидание подтверждения e-mail для ещё не созданной account-session. */
data class StoredPendingRegistration(
    val pendingId: UUID,
    val email: String,
    val codeFailureCount: Int = 0,
) {
    /**
     * Runs on every construction, including copy, so an invalid instance cannot exist.
     */
    init {
        if (pendingId == ZERO_UUID) throw StoredAuthSessionValidationException("pendingId")
        if (!isValidEmailStorageValue(email)) {
            throw StoredAuthSessionValidationException("email")
        }
        if (codeFailureCount < 0) throw StoredAuthSessionValidationException("codeFailureCount")
    }

    /**
     * Returns a new instance with the count one higher, e.g. 2 becomes 3; at Int.MAX_VALUE the sum
     * wraps negative and init throws.
     */
    fun recordingCodeFailure(): StoredPendingRegistration =
        copy(codeFailureCount = codeFailureCount + 1)

    override fun toString(): String = "StoredPendingRegistration(pendingId=<redacted>, " +
        "email=<redacted>, codeFailureCount=$codeFailureCount)"
}
