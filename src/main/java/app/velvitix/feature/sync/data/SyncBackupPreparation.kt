/*
 * Result of preparing a backup locally; Ready supplies the filename to save under.
 */
package app.velvitix.feature.sync.data

sealed interface SyncBackupPreparation {
    data class Ready(val filename: String) : SyncBackupPreparation

    data object LocalPreparationFailed : SyncBackupPreparation
}
