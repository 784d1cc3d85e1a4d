/*
 * Implements ClientContactImportPresenter as a stateless singleton: its single flow holds Inactive
 * from the start, and picker results, launch failures, per-candidate selections and import
 * commands are all accepted and dropped. With nothing writing to the flow, no call order matters
 * and no candidate ids are tracked.
 */
package app.velvitix.app

import app.velvitix.feature.clients.platform.ClientContactPickerResult
import app.velvitix.feature.clients.ui.ClientContactImportPresenter
import app.velvitix.feature.clients.ui.ClientContactImportUiState
import app.velvitix.feature.clients.ui.ClientContactPhoneChoice
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal object PreviewClientContactImportPresenter : ClientContactImportPresenter {
    override val clientContactImportState: StateFlow<ClientContactImportUiState> =
        MutableStateFlow<ClientContactImportUiState>(ClientContactImportUiState.Inactive)

    override fun activateClientContactImport() = Unit

    override fun onClientContactPickerResult(result: ClientContactPickerResult) = Unit

    override fun onClientContactPickerLaunchFailed() = Unit

    override fun setClientContactIncluded(candidateId: Int, included: Boolean) = Unit

    override fun selectClientContactPhone(candidateId: Int, choice: ClientContactPhoneChoice) = Unit

    override fun importSelectedClients() = Unit

    override fun retryClientContactSelection() = Unit

    override fun dismissClientContactImportFailure() = Unit

    override fun requestClientContactImportDismiss(): Boolean = true

    override fun deactivateClientContactImport() = Unit

    /**
     * Both consume methods return false for any id, because no picker effect or completion is ever
     * produced here; the dismiss request above returns true unconditionally.
     */
    override fun consumeClientContactPickerEffect(effectId: Long): Boolean = false

    override fun consumeClientContactImportCompletion(completionId: Long): Boolean = false
}
