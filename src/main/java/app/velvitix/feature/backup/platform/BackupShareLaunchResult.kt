/*
 * Outcome of trying to launch the share sheet for an exported backup.
 */
package app.velvitix.feature.backup.platform

enum class BackupShareLaunchResult {
    LAUNCHED,
    INVALID_CONTENT_URI,
    UNAVAILABLE,
}
