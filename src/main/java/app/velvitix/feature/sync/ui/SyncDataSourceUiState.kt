package app.velvitix.feature.sync.ui

import app.velvitix.feature.sync.data.SyncDataSourceStep

/**
 * Defaults describe the first screen: loading, no step chosen, nothing running, and no dialog or
 * feedback shown.
 */
data class SyncDataSourceUiState(
    val isLoading: Boolean = true,
    val step: SyncDataSourceStep? = null,
    val isAvailable: Boolean = true,
    val working: SyncDataSourceWorking? = null,
    val feedback: SyncDataSourceFeedback? = null,
    val dialog: SyncDataSourceDialog? = null,
    val exportEffect: SyncBackupExportEffect? = null,
    val isAwaitingDocumentResult: Boolean = false,
) {
    // Busy while an operation runs or a document picker result is pending.
    val isBusy: Boolean
        get() = working != null || isAwaitingDocumentResult
}
