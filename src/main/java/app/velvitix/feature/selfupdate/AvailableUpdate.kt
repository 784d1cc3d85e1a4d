/*
 * An update offer with its expected SHA-256 hex and optional size; it counts as newer only when
 * its versionCode is strictly greater.
 */
package app.velvitix.feature.selfupdate

data class AvailableUpdate(
    val version: SelfUpdateVersion,
    val sha256Hex: String,
    val contentLength: Long?,
) {
    fun isNewerThan(installedVersionCode: Long): Boolean =
        version.versionCode > installedVersionCode
}
