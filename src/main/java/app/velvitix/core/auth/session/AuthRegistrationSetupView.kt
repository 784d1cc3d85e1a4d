package app.velvitix.core.auth.session

/** Setup state for a registration attempt; the email is redacted from toString. */
data class AuthRegistrationSetupView(
    val attempt: AuthRegistrationAttempt,
    val email: String,
) {
    /**
     * Both fields are left out, so toString never shows the email.
     */
    override fun toString(): String = "AuthRegistrationSetupView(email=<redacted>)"
}
