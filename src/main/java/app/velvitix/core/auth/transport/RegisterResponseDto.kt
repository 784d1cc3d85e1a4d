/*
 * Holds the pendingId string, encoded to or decoded from a serialized object with that one field.
 */
package app.velvitix.core.auth.transport

import kotlinx.serialization.Serializable

@Serializable
internal data class RegisterResponseDto(val pendingId: String)
