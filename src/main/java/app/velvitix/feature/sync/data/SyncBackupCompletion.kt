/*
 * Outcomes of finishing a backup save; only Saved carries the next data-source step.
 */
package app.velvitix.feature.sync.data

sealed interface SyncBackupCompletion {
    data class Saved(val step: SyncDataSourceStep) : SyncBackupCompletion

    data object CancelledByMaster : SyncBackupCompletion

    data object SaveFailed : SyncBackupCompletion
}
