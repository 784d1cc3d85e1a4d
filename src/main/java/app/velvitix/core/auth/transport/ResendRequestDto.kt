/*
 * Serializable request body whose only field is the pending identifier to resend.
 */
package app.velvitix.core.auth.transport

import kotlinx.serialization.Serializable

@Serializable
internal data class ResendRequestDto(
    val pendingId: String,
)
