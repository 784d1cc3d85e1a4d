/*
 * Reports whether a backup share was launched or was unavailable.
 */
package app.velvitix.feature.backup.ui

enum class BackupShareLaunchResult {
    LAUNCHED,
    UNAVAILABLE,
}
