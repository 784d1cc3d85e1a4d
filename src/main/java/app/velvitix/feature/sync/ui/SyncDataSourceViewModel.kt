/*
 * Adapts a SyncDataSourceStateHolder to the Android ViewModel lifecycle. The holder is built once
 * from the gateway, the topology callback and viewModelScope, so coroutines it starts in that
 * scope are cancelled when the ViewModel is cleared. Every override here forwards straight to the
 * holder, and the exposed state is the holder's own flow. The companion factory exists because the
 * constructor takes arguments that the default ViewModelProvider cannot supply.
 */
package app.velvitix.feature.sync.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import app.velvitix.feature.sync.data.SyncDataSourceGateway

import kotlinx.coroutines.flow.StateFlow

class SyncDataSourceViewModel(
    gateway: SyncDataSourceGateway?,
    onSyncTopologyChanged: () -> Unit
) : ViewModel(), SyncDataSourcePresenter {
    /**
     * The nullable gateway is handed to the holder unchecked; this class does nothing else with
     * it.
     */
    private val holder = SyncDataSourceStateHolder(
        gateway = gateway,
        onSyncTopologyChanged = onSyncTopologyChanged,
        coroutineScope = viewModelScope
    )

    /**
     * The holder's flow is exposed as is, not wrapped, so collectors see exactly what the holder
     * emits.
     */
    override val dataSourceState: StateFlow<SyncDataSourceUiState> = holder.dataSourceState
    override fun load() = holder.load()
    override fun chooseUseServer() = holder.chooseUseServer()
    override fun chooseUseDevice() = holder.chooseUseDevice()
    override fun saveBackup() = holder.saveBackup()
    override fun onBackupDocumentResult(targetUri: String?) = holder.onBackupDocumentResult(targetUri)
    override fun requestReplaceLocal() = holder.requestReplaceLocal()
    override fun requestReplaceServer() = holder.requestReplaceServer()
    override fun requestCancel() = holder.requestCancel()
    override fun requestRestart() = holder.requestRestart()
    override fun dismissDialog() = holder.dismissDialog()
    override fun confirmReplaceLocal() = holder.confirmReplaceLocal()
    override fun confirmReplaceServer() = holder.confirmReplaceServer()
    override fun confirmCancel() = holder.confirmCancel()
    override fun confirmRestart() = holder.confirmRestart()
    override fun continueOperation() = holder.continueOperation()

    companion object {
        // Each create call builds a new ViewModel from the same captured gateway and callback; the
        // ViewModelStore decides when create runs again.
        fun factory(
            gateway: SyncDataSourceGateway?,
            onSyncTopologyChanged: () -> Unit
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // Throws IllegalArgumentException for any requested class that
                // SyncDataSourceViewModel is not assignable to, so the unchecked cast below cannot
                // return a wrongly typed instance.
                require(modelClass.isAssignableFrom(SyncDataSourceViewModel::class.java))
                return SyncDataSourceViewModel(
                    gateway = gateway,
                    onSyncTopologyChanged = onSyncTopologyChanged
                ) as T
            }
        }
    }
}
