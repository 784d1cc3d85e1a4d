/*
 * Adapts the account-deletion state holder to the Android ViewModel lifecycle. Each presenter call
 * is forwarded unchanged to one AccountDeletionStateHolder, which runs its work in viewModelScope,
 * so its coroutines are cancelled when the ViewModel is cleared. The companion factory supplies
 * the executor, export operations, clock and callback, which a no-argument constructor could not
 * provide.
 */
package app.velvitix.feature.account.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.velvitix.core.auth.deletion.AccountDeletionExecutor
import app.velvitix.feature.backup.data.BackupExportOperations
import java.time.Clock
import kotlinx.coroutines.flow.StateFlow

class AccountDeletionViewModel(
    executor: AccountDeletionExecutor,
    backupExportOperations: BackupExportOperations,
    clock: Clock,
    onDeletionStateChanged: () -> Unit,
) : ViewModel(), AccountDeletionPresenter {
    /**
     * Created once per ViewModel instance, so the flow's state lives exactly as long as the
     * ViewModel is retained.
     */
    private val delegate = AccountDeletionStateHolder(
        executor = executor,
        backupExportOperations = backupExportOperations,
        clock = clock,
        coroutineScope = viewModelScope,
        onDeletionStateChanged = onDeletionStateChanged,
    )

    /**
     * Exposes the holder's own flow object, so UI collectors observe the same emissions the holder
     * produces.
     */
    override val deletionState: StateFlow<AccountDeletionUiState> = delegate.deletionState

    override fun continueFromIntro() = delegate.continueFromIntro()
    override fun goBack() = delegate.goBack()
    override fun exportBackup() = delegate.exportBackup()
    override fun onExportDocumentResult(targetUri: String?) = delegate.onExportDocumentResult(targetUri)
    override fun requestSkipConfirmation() = delegate.requestSkipConfirmation()
    override fun dismissSkipConfirmation() = delegate.dismissSkipConfirmation()
    override fun confirmSkipWithoutBackup() = delegate.confirmSkipWithoutBackup()
    override fun continueToConfirm() = delegate.continueToConfirm()
    override fun onPasswordChanged(value: String) = delegate.onPasswordChanged(value)
    override fun requestDeletion() = delegate.requestDeletion()
    override fun onSurfaceAbandoned() = delegate.onSurfaceAbandoned()

    companion object {
        fun factory(
            executor: AccountDeletionExecutor,
            backupExportOperations: BackupExportOperations,
            clock: Clock,
            onDeletionStateChanged: () -> Unit,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // Rejects any requested class that this ViewModel cannot be assigned to, so the
                // unchecked cast below cannot return an incompatible type.
                require(modelClass.isAssignableFrom(AccountDeletionViewModel::class.java)) {
                    "Unexpected ViewModel class $modelClass"
                }
                @Suppress("UNCHECKED_CAST")
                return AccountDeletionViewModel(
                    executor = executor,
                    backupExportOperations = backupExportOperations,
                    clock = clock,
                    onDeletionStateChanged = onDeletionStateChanged,
                ) as T
            }
        }
    }
}
