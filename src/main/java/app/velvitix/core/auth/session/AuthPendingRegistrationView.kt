/*
 * Registration attempt, email and code failure count, zero by default; toString hides the email
 * and omits the attempt.
 */
package app.velvitix.core.auth.session

data class AuthPendingRegistrationView(
    val attempt: AuthRegistrationAttempt,
    val email: String,
    val codeFailureCount: Int = 0
) {
    override fun toString(): String =
        "AuthPendingRegistrationView(email=<redacted>, codeFailureCount=$codeFailureCount)"
}
