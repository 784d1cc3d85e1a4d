/*
 * Serializable body pairing a pending identifier with a code; both required, no defaults.
 */
package app.velvitix.core.auth.transport

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmRequestDto(
    val pendingId: String,
    val code: String,
)
