/*
 * Optional device name and app version; both default to null.
 */
package app.velvitix.core.auth.session

data class AuthDeviceMetadata(
    val name: String? = null,
    val appVersion: String? = null
)
