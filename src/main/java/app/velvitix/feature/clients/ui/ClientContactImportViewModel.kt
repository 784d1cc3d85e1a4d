/*
 * A ViewModel that hands each presenter call shown here unchanged to one
 * ClientContactImportStateHolder. The holder receives the duplicate-candidate query and the batch
 * import as function references, plus viewModelScope, so its coroutines share the view model's
 * lifetime. State flows out through the holder's StateFlow, actions flow in through these
 * forwarding methods, and the holder is closed on clear.
 */
package app.velvitix.feature.clients.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.feature.clients.data.ClientMutations
import app.velvitix.feature.clients.data.ClientQueries
import app.velvitix.feature.clients.platform.ClientContactImportSource
import app.velvitix.feature.clients.platform.ClientContactPickerResult

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.StateFlow

class ClientContactImportViewModel(
    contactSource: ClientContactImportSource,
    clientQueries: ClientQueries,
    clientMutations: ClientMutations,
    zoneIdProvider: ZoneIdProvider,
    computationDispatcher: CoroutineDispatcher,
) : ViewModel(), ClientContactImportPresenter {
    /**
     * All import state lives in the holder, so the view model keeps no mutable state of its own.
     */
    private val holder = ClientContactImportStateHolder(
        contactSource = contactSource,
        observeExistingClients = clientQueries::observeDuplicateCandidates,
        importBatch = clientMutations::importBatch,
        zoneIdProvider = zoneIdProvider,
        coroutineScope = viewModelScope,
        computationDispatcher = computationDispatcher,
    )

    /**
     * This is the holder's own StateFlow, taken once at construction, so collectors observe the
     * holder directly.
     */
    override val clientContactImportState: StateFlow<ClientContactImportUiState> =
        holder.clientContactImportState

    override fun activateClientContactImport(): Unit =
        holder.activateClientContactImport()

    override fun deactivateClientContactImport(): Unit =
        holder.deactivateClientContactImport()

    override fun consumeClientContactPickerEffect(effectId: Long): Boolean =
        holder.consumeClientContactPickerEffect(effectId)

    override fun onClientContactPickerResult(result: ClientContactPickerResult): Unit =
        holder.onClientContactPickerResult(result)

    override fun onClientContactPickerLaunchFailed(): Unit =
        holder.onClientContactPickerLaunchFailed()

    override fun retryClientContactSelection(): Unit =
        holder.retryClientContactSelection()

    override fun setClientContactIncluded(
        candidateId: Int,
        included: Boolean,
    ): Unit = holder.setClientContactIncluded(candidateId, included)

    override fun selectClientContactPhone(
        candidateId: Int,
        choice: ClientContactPhoneChoice,
    ): Unit = holder.selectClientContactPhone(candidateId, choice)

    override fun importSelectedClients(): Unit =
        holder.importSelectedClients()

    override fun dismissClientContactImportFailure(): Unit =
        holder.dismissClientContactImportFailure()

    /**
     * The Boolean comes straight from the holder; this class adds no dismiss logic.
     */
    override fun requestClientContactImportDismiss(): Boolean =
        holder.requestClientContactImportDismiss()

    override fun consumeClientContactImportCompletion(completionId: Long): Boolean =
        holder.consumeClientContactImportCompletion(completionId)

    /**
     * viewModelScope is also cancelled on clear, so coroutines the holder launched in it stop as
     * well.
     */
    override fun onCleared() {
        holder.close()
    }

    companion object {
        /**
         * This captures the dependencies so ViewModelProvider can build the view model, and each
         * instance it creates gets the same dependencies.
         */
        fun factory(
            contactSource: ClientContactImportSource,
            clientQueries: ClientQueries,
            clientMutations: ClientMutations,
            zoneIdProvider: ZoneIdProvider,
            computationDispatcher: CoroutineDispatcher,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // create ignores modelClass and casts the new view model to T, so this factory fits
            // only requests for ClientContactImportViewModel.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                ClientContactImportViewModel(
                    contactSource = contactSource,
                    clientQueries = clientQueries,
                    clientMutations = clientMutations,
                    zoneIdProvider = zoneIdProvider,
                    computationDispatcher = computationDispatcher,
                ) as T
        }
    }
}
