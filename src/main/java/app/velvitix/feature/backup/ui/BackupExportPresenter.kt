/*
 * Contract between the export screen and its state holder. The screen observes backupExportState,
 * sends save and share requests along with the platform launch results, and acknowledges handled
 * effects and notices by their ids.
 */
package app.velvitix.feature.backup.ui

import kotlinx.coroutines.flow.StateFlow

interface BackupExportPresenter {
    val backupExportState: StateFlow<BackupExportUiState>

    fun activateBackupExport()
    fun deactivateBackupExport()
    fun requestBackupSave()
    fun requestBackupShare()
    fun onBackupDocumentResult(targetUri: String?)
    fun onBackupShareLaunchResult(result: BackupShareLaunchResult)
    fun onBackupDocumentLaunchFailed()
    fun consumeBackupExportEffect(effectId: Long)
    fun consumeBackupExportNotice(noticeId: Long)
}
