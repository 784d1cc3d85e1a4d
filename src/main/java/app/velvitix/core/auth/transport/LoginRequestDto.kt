/*
 * Serializable login payload pairing credentials with device identity; deviceName and appVersion
 * default to null when omitted.
 */
package app.velvitix.core.auth.transport

import kotlinx.serialization.Serializable

@Serializable
internal data class LoginRequestDto(
    val email: String,
    val password: String,
    val deviceId: String,
    val platform: String,
    val deviceName: String? = null,
    val appVersion: String? = null,
)
