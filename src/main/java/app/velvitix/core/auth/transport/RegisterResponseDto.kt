package app.velvitix.core.auth.transport

import kotlinx.serialization.Serializable

/**
 * pendingId is required, so a response lacking that key fails to decode.
 */
@Serializable
private data class RegisterResponseDto(val pendingId: String)
