/*
 * Serializable body pairing a setup token with a password; decoding requires both strings.
 */
package app.velvitix.core.auth.transport

import kotlinx.serialization.Serializable

@Serializable
data class CompleteRequestDto(
    val setupToken: String,
    val password: String,
)
