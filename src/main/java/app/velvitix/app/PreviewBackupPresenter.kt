/*
 * Provides Compose previews with a BackupPresenter exposing two separate flows, one for export and
 * one for import, each holding a default-constructed UI state that no function here replaces.
 * Export and import commands, document and share launch callbacks, effect and notice consumption,
 * and restore confirmation steps all return Unit, so the previewed screens show only those initial
 * states.
 */
package app.velvitix.app

import app.velvitix.feature.backup.ui.BackupExportUiState
import app.velvitix.feature.backup.ui.BackupImportUiState
import app.velvitix.feature.backup.ui.BackupPresenter
import app.velvitix.feature.backup.ui.BackupShareLaunchResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal object PreviewBackupPresenter : BackupPresenter {
    /**
     * Built from BackupExportUiState's default arguments and shared by every preview using this
     * object.
     */
    override val backupExportState: StateFlow<BackupExportUiState> =
        MutableStateFlow(BackupExportUiState())

    override val backupImportState: StateFlow<BackupImportUiState> =
        MutableStateFlow(BackupImportUiState())

    override fun activateBackupExport(): Unit = Unit

    override fun deactivateBackupExport(): Unit = Unit

    /**
     * The id is ignored, so consuming the same id twice, or an unknown one, has no effect.
     */
    override fun consumeBackupExportEffect(effectId: Long): Unit = Unit

    override fun consumeBackupExportNotice(noticeId: Long): Unit = Unit

    override fun requestBackupSave(): Unit = Unit

    override fun requestBackupShare(): Unit = Unit

    /**
     * A null uri, which the parameter type allows, is ignored exactly like any other value.
     */
    override fun onBackupDocumentResult(targetUri: String?): Unit = Unit

    override fun onBackupDocumentLaunchFailed(): Unit = Unit

    override fun onBackupShareLaunchResult(
        result: BackupShareLaunchResult,
    ): Unit = Unit

    override fun activateBackupImport(): Unit = Unit

    override fun deactivateBackupImport(): Unit = Unit

    override fun consumeBackupImportEffect(effectId: Long): Unit = Unit

    override fun consumeBackupImportNotice(noticeId: Long): Unit = Unit

    override fun requestBackupDocument(): Unit = Unit

    override fun onBackupImportDocumentResult(documentReference: String?): Unit = Unit

    override fun onBackupImportDocumentLaunchFailed(): Unit = Unit

    override fun requestBackupRestore(): Unit = Unit

    override fun confirmReplacementAcknowledgement(): Unit = Unit

    override fun dismissReplacementConfirmation(): Unit = Unit

    override fun openPreparedRestore(): Unit = Unit

    override fun toggleReplacementAcknowledgement(): Unit = Unit

    override fun leaveRestoreReview(): Unit = Unit
}
