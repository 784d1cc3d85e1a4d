/*
 * Screen state is read only through the StateFlow, and every action returns Unit, so callers
 * observe results through emitted SyncDataSourceUiState values rather than return values.
 */
package app.velvitix.feature.sync.ui

import kotlinx.coroutines.flow.StateFlow

interface SyncDataSourcePresenter {
    val dataSourceState: StateFlow<SyncDataSourceUiState>

    fun load()

    fun chooseUseDevice()

    fun chooseUseServer()

    fun requestRestart()

    fun confirmRestart()

    fun requestReplaceServer()

    fun confirmReplaceServer()

    fun continueOperation()

    fun saveBackup()

    fun requestReplaceLocal()

    fun confirmReplaceLocal()

    fun requestCancel()

    fun confirmCancel()

    fun dismissDialog()

    /**
     * targetUri is nullable, so implementations must accept a null result.
     */
    fun onBackupDocumentResult(targetUri: String?)
}
