/*
 * Wraps one refreshToken string so kotlinx.serialization can encode it or decode it as a one-field
 * object.
 */
package app.velvitix.core.auth.transport

import kotlinx.serialization.Serializable

@Serializable
internal data class RefreshRequestDto(val refreshToken: String)
