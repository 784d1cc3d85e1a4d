/*
 * Declares the actions a UI calls to drive backup import, and exposes the current import state as
 * a StateFlow. Effects and notices carry ids, so the UI names the one it has handled when
 * consuming it.
 */
package app.velvitix.feature.backup.ui

import kotlinx.coroutines.flow.StateFlow

interface BackupImportPresenter {
    val backupImportState: StateFlow<BackupImportUiState>

    fun activateBackupImport()

    fun deactivateBackupImport()

    fun requestBackupRestore()

    fun consumeBackupImportEffect(effectId: Long)

    fun onBackupImportDocumentResult(documentReference: String?)

    fun onBackupImportDocumentLaunchFailed()

    fun toggleReplacementAcknowledgement()

    fun openPreparedRestore()

    fun dismissReplacementConfirmation()

    fun confirmReplacementAcknowledgement()

    fun requestBackupDocument()

    fun leaveRestoreReview()

    fun consumeBackupImportNotice(noticeId: Long)
}
