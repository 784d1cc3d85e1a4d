/*
 * Holds one email string, which kotlinx.serialization encodes as a single field named email by
 * default.
 */
package app.velvitix.core.auth.transport

import kotlinx.serialization.Serializable

@Serializable
internal data class PasswordResetRequestDto(val email: String)
