/*
 * Holds a stored auth session as plain strings plus a generation counter, in a form
 * kotlinx.serialization can encode and decode.
 */
package app.velvitix.core.auth.session

import kotlinx.serialization.Serializable

@Serializable
internal data class StoredAuthSessionDto(
    val email: String,
    val accessToken: String,
    val refreshToken: String,
    val accessTokenExpiresAt: String,
    val refreshTokenExpiresAt: String,
    val userId: String,
    val accountId: String,
    val deviceId: String,
    val sessionInstanceId: String,
    val generation: Long,
)
