/*
 * Holds a snapshot of an authenticated session: its ids, email, token expiry times and generation.
 */
package app.velvitix.core.auth.session

import java.time.Instant
import java.util.UUID

data class AuthSessionView(
    val userId: UUID,
    val accountId: UUID,
    val deviceId: UUID,
    val email: String,
    val accessTokenExpiresAt: Instant,
    val refreshTokenExpiresAt: Instant,
    val generation: Long
) {
    /**
     * Replaces the generated toString so logs never show the email; both expiry instants are left
     * out as well.
     */
    override fun toString(): String =
        "AuthSessionView(userId=$userId, accountId=$accountId, deviceId=$deviceId, " +
            "email=<redacted>, generation=$generation)"
}
