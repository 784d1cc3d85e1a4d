/*
 * Supplies a fixed account-deletion state for previews: the state flow is created once and never
 * written to, and every action, including the export result and surface abandonment, returns Unit
 * with no effect.
 */
package app.velvitix.feature.account.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object PreviewAccountDeletionPresenter : AccountDeletionPresenter {
    /**
     * The intro step is the only state this flow ever holds.
     */
    override val deletionState: StateFlow<AccountDeletionUiState> = MutableStateFlow(
        AccountDeletionUiState(step = AccountDeletionStep.INTRO),
    )

    override fun continueFromIntro() = Unit

    override fun continueToConfirm() = Unit

    override fun goBack() = Unit

    override fun onPasswordChanged(value: String) = Unit

    override fun requestDeletion() = Unit

    override fun requestSkipConfirmation() = Unit

    override fun dismissSkipConfirmation() = Unit

    override fun confirmSkipWithoutBackup() = Unit

    override fun exportBackup() = Unit

    /**
     * A null and a non-null target URI are ignored alike, so no export is started or finished
     * here.
     */
    override fun onExportDocumentResult(targetUri: String?) = Unit

    override fun onSurfaceAbandoned() = Unit
}
