/*
 * Supplies a data source presenter that reports isAvailable false and isLoading false. It ignores
 * every call, including dialog confirmations, backup saving and backup document results.
 */
package app.velvitix.feature.sync.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal object UnavailableSyncDataSourcePresenter : SyncDataSourcePresenter {
    /**
     * Nothing ever updates this read-only StateFlow, so the screen stays in this idle, unavailable
     * state, and load() starts no loading.
     */
    override val dataSourceState: StateFlow<SyncDataSourceUiState> = MutableStateFlow(
        SyncDataSourceUiState(
            isAvailable = false,
            isLoading = false,
        ),
    )

    override fun load() = Unit

    override fun continueOperation() = Unit

    override fun requestCancel() = Unit

    override fun requestRestart() = Unit

    override fun requestReplaceLocal() = Unit

    override fun requestReplaceServer() = Unit

    override fun dismissDialog() = Unit

    override fun confirmCancel() = Unit

    override fun confirmRestart() = Unit

    override fun chooseUseDevice() = Unit

    override fun chooseUseServer() = Unit

    override fun confirmReplaceLocal() = Unit

    override fun confirmReplaceServer() = Unit

    /**
     * A null or non-null targetUri is dropped alike.
     */
    override fun onBackupDocumentResult(targetUri: String?) = Unit

    override fun saveBackup() = Unit
}
