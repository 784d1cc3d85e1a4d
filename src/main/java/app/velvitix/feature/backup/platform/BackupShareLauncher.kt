/*
 * Contract for handing a backup file to the share sheet; it accepts a nullable file and reports
 * the outcome.
 */
package app.velvitix.feature.backup.platform

interface BackupShareLauncher {
    fun launch(sharedFile: BackupSharedFile?): BackupShareLaunchResult
}
