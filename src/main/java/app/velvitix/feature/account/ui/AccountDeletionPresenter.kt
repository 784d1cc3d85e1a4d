/*
 * Declares the calls a deletion screen makes and the deletionState flow it observes. Each call
 * returns Unit, so outcomes reach the screen only through that StateFlow.
 */
package app.velvitix.feature.account.ui

import androidx.compose.runtime.Stable
import kotlinx.coroutines.flow.StateFlow

@Stable
interface AccountDeletionPresenter {
    val deletionState: StateFlow<AccountDeletionUiState>

    fun continueFromIntro()

    fun continueToConfirm()

    fun goBack()

    fun onPasswordChanged(value: String)

    fun exportBackup()

    fun onExportDocumentResult(targetUri: String?)

    fun requestSkipConfirmation()

    fun dismissSkipConfirmation()

    fun confirmSkipWithoutBackup()

    fun requestDeletion()

    /** Called when the user leaves the deletion surface. */
    fun onSurfaceAbandoned()
}
