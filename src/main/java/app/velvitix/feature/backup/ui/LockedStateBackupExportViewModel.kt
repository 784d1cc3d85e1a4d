/*
 * Drives the backup export flow on its own through a single BackupExportStateHolder that runs on
 * viewModelScope, exposed as a BackupExportPresenter. Unlike BackupViewModel, it has no import
 * side, so save and share requests go straight to the holder without guards. Every other call is
 * forwarded unchanged, and the holder is closed in onCleared. The factory rejects requests for
 * incompatible ViewModel classes.
 */
package app.velvitix.feature.backup.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.velvitix.feature.backup.data.BackupExportOperations
import java.time.Clock

class LockedStateBackupExportViewModel(
    operations: BackupExportOperations,
    clock: Clock,
) : ViewModel(), BackupExportPresenter {
    private val holder = BackupExportStateHolder(
        operations = operations,
        clock = clock,
        coroutineScope = viewModelScope,
    )

    override val backupExportState = holder.backupExportState

    override fun activateBackupExport() = holder.activateBackupExport()

    override fun deactivateBackupExport() = holder.deactivateBackupExport()

    /**
     * No cross-check happens here, so the holder alone decides whether a save can start.
     */
    override fun requestBackupSave() = holder.requestBackupSave()


    override fun requestBackupShare() = holder.requestBackupShare()

    override fun consumeBackupExportEffect(effectId: Long) {
        holder.consumeBackupExportEffect(effectId)
    }

    override fun onBackupDocumentResult(targetUri: String?) {
        holder.onBackupDocumentResult(targetUri)
    }

    override fun onBackupDocumentLaunchFailed() {
        holder.onBackupDocumentLaunchFailed()
    }

    override fun onBackupShareLaunchResult(result: BackupShareLaunchResult) {
        holder.onBackupShareLaunchResult(result)
    }

    override fun consumeBackupExportNotice(noticeId: Long) {
        holder.consumeBackupExportNotice(noticeId)
    }

    override fun onCleared() {
        holder.close()
    }

    companion object {
        fun factory(
            exportOperations: BackupExportOperations,
            clock: Clock,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // Throws IllegalArgumentException naming the class if a
                // LockedStateBackupExportViewModel cannot be assigned to the requested type. As a
                // result, the unchecked cast below runs only for a compatible type.
                require(modelClass.isAssignableFrom(LockedStateBackupExportViewModel::class.java)) {
                    "Unexpected ViewModel class $modelClass"
                }
                return LockedStateBackupExportViewModel(
                    operations = exportOperations,
                    clock = clock,
                ) as T
            }
        }
    }
}
