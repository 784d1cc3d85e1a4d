/*
 * Holds the deletion authorization response fields decoded through kotlinx.serialization.
 */
package app.velvitix.core.auth.deletion

import kotlinx.serialization.Serializable

@Serializable
internal data class AuthorizationResponseDto(
    val requestId: String,
    val recoveryToken: String,
    val expiresAt: String,
)
