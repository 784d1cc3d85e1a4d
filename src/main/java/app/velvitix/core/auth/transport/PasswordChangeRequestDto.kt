/*
 * Serializable payload holding the current password alongside the replacement password for a
 * password change.
 */
package app.velvitix.core.auth.transport

import kotlinx.serialization.Serializable

@Serializable
internal data class PasswordChangeRequestDto(
    val currentPassword: String,
    val newPassword: String,
)
