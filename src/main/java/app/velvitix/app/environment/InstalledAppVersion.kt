/*
 * Holds the installed app's version name and build number, each defaulting to null.
 */
package app.velvitix.app.environment

internal data class InstalledAppVersion(
    val versionName: String? = null,
    val buildNumber: String? = null,
)
