/*
 * Holds login credentials plus a device UUID and an optional device name and app version.
 */
package app.velvitix.core.auth.transport

import java.util.UUID

/** Login credentials; toString never exposes them. */
data class AuthLoginRequest(
    val email: String,
    val password: String,
    val deviceId: UUID,
    val deviceName: String? = null,
    val appVersion: String? = null,
) {
    /**
     * Replaces the generated data class toString, which would list every property.
     */
    override fun toString(): String = "AuthLoginRequest(<redacted>)"
}
