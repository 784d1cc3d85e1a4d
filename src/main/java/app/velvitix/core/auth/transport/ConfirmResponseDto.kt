/*
 * Serializable holder of a setup token and its expiry; kotlinx.serialization keeps both as
 * unparsed strings.
 */
package app.velvitix.core.auth.transport

import kotlinx.serialization.Serializable

@Serializable
internal data class ConfirmResponseDto(
    val setupToken: String,
    val expiresAt: String,
)
