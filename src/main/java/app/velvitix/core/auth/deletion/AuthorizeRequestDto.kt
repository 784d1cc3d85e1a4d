/*
 * Serializable request body that sends the current password to authorize deletion.
 */
package app.velvitix.core.auth.deletion

import kotlinx.serialization.Serializable

@Serializable
internal data class AuthorizeRequestDto(
    val currentPassword: String,
)
