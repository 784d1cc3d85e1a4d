/*
 * Serializable session payload holding both tokens, the token type, and the user, account and
 * device ids.
 */
package app.velvitix.core.auth.transport

import kotlinx.serialization.Serializable

/**
 * Both expiry times stay unparsed strings.
 */
@Serializable
data class SessionResponseDto(
    val accessToken: String,
    val refreshToken: String,
    val tokenType: String,
    val accessTokenExpiresAt: String,
    val refreshTokenExpiresAt: String,
    val userId: String,
    val accountId: String,
    val deviceId: String,
)
