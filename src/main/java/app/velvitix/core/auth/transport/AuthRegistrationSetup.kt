/*
 * Holds the setup token and expiry that confirmRegistration returns, and toString hides the token.
 */
package app.velvitix.core.auth.transport

import java.time.Instant

data class AuthRegistrationSetup(
    val setupToken: String,
    val expiresAt: Instant
) {
    override fun toString(): String =
        "AuthRegistrationSetup(setupToken=<redacted>, expiresAt=$expiresAt)"
}
