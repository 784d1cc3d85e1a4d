/*
 * Holds what login and refresh return: both tokens, their expiry instants, and the user, account
 * and device ids. toString prints only the ids, so the tokens and token type stay out of its text.
 */
package app.velvitix.core.auth.transport

import java.time.Instant
import java.util.UUID

data class AuthSessionResponse(
    val accessToken: String,
    val refreshToken: String,
    val tokenType: String,
    val accessTokenExpiresAt: Instant,
    val refreshTokenExpiresAt: Instant,
    val userId: UUID,
    val accountId: UUID,
    val deviceId: UUID
) {
    override fun toString(): String =
        "AuthSessionResponse(userId=$userId, accountId=$accountId, deviceId=$deviceId, credentials=<redacted>)"
}
