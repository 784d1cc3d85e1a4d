/*
 * Holds a deletion request id, recovery token and expiry. Construction rejects a bad id or token,
 * and the token never appears in toString.
 */
package app.velvitix.core.auth.deletion

import java.time.Instant
import java.util.UUID

data class AccountDeletionAuthorization(
    val requestId: UUID,
    val recoveryToken: String,
    val expiresAt: Instant
) {
    init {
        // Either failure throws INVALID_LIFECYCLE tagged "authorization". expiresAt is not checked
        // here.
        if (requestId == UUID(0, 0) || !isValidRecoveryToken(recoveryToken)) {
            throw AccountDeletionLifecycleException(
                AccountDeletionLifecycleException.Kind.INVALID_LIFECYCLE,
                "authorization"
            )
        }
    }

    /**
     * expiresAt is also left out of the text.
     */
    override fun toString(): String =
        "AccountDeletionAuthorization(requestId=$requestId, recoveryToken=<redacted>)"

    companion object {
        fun isValidRecoveryToken(value: String): Boolean {
            val bytes = value.encodeToByteArray()
            // Counts UTF-8 bytes, not characters. The token must be 1 to 1024 bytes, with none
            // below 0x20 and none equal to 0x7F. Multibyte characters pass because each of their
            // bytes is 0x80 or above: "é" is two such bytes.
            return bytes.isNotEmpty() &&
                bytes.size <= 1_024 &&
                bytes.all { byte -> (byte.toInt() and 0xFF) >= 0x20 && (byte.toInt() and 0xFF) != 0x7F }
        }
    }
}
