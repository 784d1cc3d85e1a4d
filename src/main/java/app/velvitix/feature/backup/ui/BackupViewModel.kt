/*
 * Combines the backup export and import state holders behind one BackupPresenter so that a single
 * screen can drive both. Both holders run on the same viewModelScope and are closed together in
 * onCleared. Most calls pass straight through to one holder. The start actions first check the
 * other holder's current state, so an export cannot begin while import owns the interaction, and
 * document, review or restore requests are dropped while export is busy. Each guard reads
 * StateFlow.value at the moment of the call, so a rejected request is neither queued nor retried.
 */
package app.velvitix.feature.backup.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.velvitix.feature.backup.data.BackupExportOperations
import app.velvitix.feature.backup.data.BackupImportOperations
import java.time.Clock
import kotlinx.coroutines.flow.StateFlow

class BackupViewModel(
    exportOperations: BackupExportOperations,
    importOperations: BackupImportOperations,
    clock: Clock,
) : ViewModel(), BackupPresenter {
    /**
     * Only the export holder receives the clock; the import holder is built without a time source.
     */
    private val exportHolder = BackupExportStateHolder(
        operations = exportOperations,
        clock = clock,
        coroutineScope = viewModelScope,
    )
    private val importHolder = BackupImportStateHolder(
        operations = importOperations,
        coroutineScope = viewModelScope,
    )

    /**
     * These are the holders' own flows, so UI observers and the guard checks below read the same
     * values.
     */
    override val backupExportState: StateFlow<BackupExportUiState> = exportHolder.backupExportState
    override val backupImportState: StateFlow<BackupImportUiState> = importHolder.backupImportState

    override fun activateBackupExport() = exportHolder.activateBackupExport()

    override fun deactivateBackupExport() = exportHolder.deactivateBackupExport()

    override fun requestBackupSave() {
        // Export does not start while the import flow owns the interaction.
        if (!importOwnsInteraction()) exportHolder.requestBackupSave()
    }

    override fun requestBackupShare() {
        // Export does not start while the import flow owns the interaction.
        if (!importOwnsInteraction()) exportHolder.requestBackupShare()
    }

    override fun consumeBackupExportEffect(effectId: Long) =
        exportHolder.consumeBackupExportEffect(effectId)

    override fun onBackupDocumentResult(targetUri: String?) =
        exportHolder.onBackupDocumentResult(targetUri)

    override fun onBackupDocumentLaunchFailed() =
        exportHolder.onBackupDocumentLaunchFailed()

    override fun onBackupShareLaunchResult(result: BackupShareLaunchResult) =
        exportHolder.onBackupShareLaunchResult(result)

    override fun consumeBackupExportNotice(noticeId: Long) =
        exportHolder.consumeBackupExportNotice(noticeId)

    override fun activateBackupImport() = importHolder.activateBackupImport()

    override fun deactivateBackupImport() = importHolder.deactivateBackupImport()

    override fun requestBackupDocument() {
        // Reads the export state when the call is made; while isBusy is true the request is
        // ignored and nothing is emitted here.
        if (!backupExportState.value.isBusy) importHolder.requestBackupDocument()
    }

    override fun consumeBackupImportEffect(effectId: Long) =
        importHolder.consumeBackupImportEffect(effectId)

    override fun onBackupImportDocumentResult(documentReference: String?) =
        importHolder.onBackupImportDocumentResult(documentReference)

    override fun onBackupImportDocumentLaunchFailed() =
        importHolder.onBackupImportDocumentLaunchFailed()

    override fun openPreparedRestore() {
        if (!backupExportState.value.isBusy) importHolder.openPreparedRestore()
    }

    override fun leaveRestoreReview() = importHolder.leaveRestoreReview()

    override fun toggleReplacementAcknowledgement() =
        importHolder.toggleReplacementAcknowledgement()

    override fun dismissReplacementConfirmation() =
        importHolder.dismissReplacementConfirmation()

    override fun confirmReplacementAcknowledgement() =
        importHolder.confirmReplacementAcknowledgement()

    override fun requestBackupRestore() {
        if (!backupExportState.value.isBusy) importHolder.requestBackupRestore()
    }

    override fun consumeBackupImportNotice(noticeId: Long) =
        importHolder.consumeBackupImportNotice(noticeId)

    /**
     * Closes each holder when the ViewModel is cleared, export first and then import.
     */
    override fun onCleared() {
        exportHolder.close()
        importHolder.close()
    }

    /**
     * Returns true if import shows the REVIEW screen, is awaiting a document, is preflighting, or
     * has set blocksBackAndActions; any one of these blocks export. For example, phase
     * AWAITING_DOCUMENT on a non-review screen still gives true.
     */
    private fun importOwnsInteraction(): Boolean {
        val state = backupImportState.value
        return state.screen == BackupImportScreen.REVIEW ||
            state.phase == BackupImportPhase.AWAITING_DOCUMENT ||
            state.phase == BackupImportPhase.PREFLIGHTING ||
            state.blocksBackAndActions
    }

    companion object {
        fun factory(
            exportOperations: BackupExportOperations,
            importOperations: BackupImportOperations,
            clock: Clock,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // Each create call builds a new BackupViewModel from the captured dependencies and
            // casts it to T.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                BackupViewModel(exportOperations, importOperations, clock) as T
        }
    }
}
