package app.velvitix.core.auth.transport

import java.util.UUID

/** Completed registration identifiers. Email is redacted from toString. */
data class AuthRegistrationCompletion(
    val userId: UUID,
    val accountId: UUID,
    val email: String,
) {
    /**
     * The user and account ids stay readable, and only the email is masked.
     */
    override fun toString(): String =
        "AuthRegistrationCompletion(userId=$userId, accountId=$accountId, email=<redacted>)"
}
