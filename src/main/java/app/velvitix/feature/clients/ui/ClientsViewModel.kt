/*
 * Implements ClientsPresenter by forwarding each call either to the shared detail presenter or to
 * one of four holders built in the constructor. Those holders are two list holders, an editor
 * holder and a detail action holder. List calls pick their holder by ClientListScope, while
 * opening and closing a detail updates both the action holder and the presenter with the same id.
 * Every holder is given viewModelScope, so their coroutines are cancelled when the view model is
 * cleared. The editor holder persists its snapshot through the injected ClientEditorSavedState.
 */
package app.velvitix.feature.clients.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.feature.clients.data.ClientMutations
import app.velvitix.feature.clients.data.ClientQueries
import app.velvitix.feature.clients.domain.ClientListScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.StateFlow
import java.time.Clock
import java.time.LocalDate
import java.util.UUID

/**
 * Owns separate active and archived client list holders, so each keeps its own loading, search
 * and retry, plus the client detail action and client editor states.
 */
class ClientsViewModel(
    clientQueries: ClientQueries,
    clientMutations: ClientMutations,
    clock: Clock,
    zoneIdProvider: ZoneIdProvider,
    computationDispatcher: CoroutineDispatcher,
    clientDetailPresenter: ClientDetailPresenter,
    clientDetailRetryCoordinator: ClientDetailRetryCoordinator,
    clientEditorSavedState: ClientEditorSavedState,
) : ViewModel(), ClientsPresenter {
    /**
     * Kept as a property because the detail activation, deactivation and retry methods call it
     * after construction.
     */
    private val clientDetailPresenter = clientDetailPresenter

    /**
     * Both list holders share the same queries and dispatcher and differ only in scope, so
     * searching or retrying one list leaves the other list's state unchanged.
     */
    private val activeHolder = ClientsStateHolder(
        ClientListScope.ACTIVE,
        clientQueries,
        viewModelScope,
        computationDispatcher,
    )

    private val archivedHolder = ClientsStateHolder(
        ClientListScope.ARCHIVED,
        clientQueries,
        viewModelScope,
        computationDispatcher,
    )
    /**
     * The editor receives create and update as function references rather than the whole
     * ClientMutations, and restores or saves its draft through clientEditorSavedState.
     */
    private val clientEditorHolder = ClientEditorStateHolder(
        clientQueries,
        clientMutations::create,
        clientMutations::update,
        viewModelScope,
        clock,
        zoneIdProvider,
        computationDispatcher,
        clientEditorSavedState,
    )
    /**
     * Reads the presenter's detail state flow at construction, so the action holder watches the
     * same detail that clientDetailState exposes. Archive, restore and the retry-and-await
     * function arrive as references.
     */
    private val clientDetailActionHolder = ClientDetailActionStateHolder(
        clientDetailPresenter.clientDetailState,
        clientMutations::archive,
        clientMutations::restore,
        clientDetailRetryCoordinator::retryClientDetailAndAwaitResult,
        viewModelScope,
    )

    /**
     * Exposes each holder's own flow directly with no mapping, so the UI sees exactly what the
     * holder emits.
     */
    override val activeState: StateFlow<ClientsUiState> = activeHolder.state
    override val archivedState: StateFlow<ClientsUiState> = archivedHolder.state
    override val clientDetailState: StateFlow<ClientDetailUiState> =
        clientDetailPresenter.clientDetailState
    override val clientDetailActionState: StateFlow<ClientDetailActionUiState> =
        clientDetailActionHolder.state
    override val clientEditorState: StateFlow<ClientEditorUiState> = clientEditorHolder.state

    /**
     * Each list method resolves its holder through holder(scope), so a call for ARCHIVED never
     * touches the active list's query or loading state.
     */
    override fun startSearch(scope: ClientListScope) = holder(scope).startSearch()

    override fun updateSearchQuery(
        scope: ClientListScope,
        query: String,
    ) = holder(scope).updateSearchQuery(query)

    override fun clearSearch(scope: ClientListScope) = holder(scope).clearSearch()

    override fun closeSearch(scope: ClientListScope) = holder(scope).closeSearch()

    override fun retry(scope: ClientListScope) = holder(scope).retry()

    /**
     * Both sides get the same id, and the action holder is told first, both here and in
     * deactivateClientDetail.
     */
    override fun activateClientDetail(clientId: UUID) {
        clientDetailActionHolder.activate(clientId)
        clientDetailPresenter.activateClientDetail(clientId)
    }

    override fun deactivateClientDetail(clientId: UUID) {
        clientDetailActionHolder.deactivate(clientId)
        clientDetailPresenter.deactivateClientDetail(clientId)
    }

    /**
     * Plain retry goes straight to the presenter, while retryClientDetailAfterMutation below goes
     * through the action holder, which uses the coordinator's retry-and-await function.
     */
    override fun retryClientDetail() = clientDetailPresenter.retryClientDetail()

    override fun requestClientArchive(clientId: UUID) =
        clientDetailActionHolder.requestArchive(clientId)

    override fun dismissClientArchiveConfirmation() =
        clientDetailActionHolder.dismissArchiveConfirmation()

    override fun confirmClientArchive() = clientDetailActionHolder.confirmArchive()

    override fun restoreClient(clientId: UUID) = clientDetailActionHolder.restore(clientId)

    override fun dismissClientDetailMutationFailure() =
        clientDetailActionHolder.dismissMutationFailure()

    override fun retryClientDetailAfterMutation() = clientDetailActionHolder.retryRefresh()

    override fun activateNewClientEditor() = clientEditorHolder.activateCreate()

    override fun activateClientEditor(clientId: UUID) = clientEditorHolder.activateEdit(clientId)

    override fun retryClientEditor() = clientEditorHolder.retryLoad()

    override fun updateClientEditorName(value: String) = clientEditorHolder.updateName(value)

    override fun updateClientEditorPhone(value: String) = clientEditorHolder.updatePhone(value)

    override fun updateClientEditorImportantInfo(value: String) =
        clientEditorHolder.updateImportantInfo(value)

    override fun updateClientEditorNote(value: String) = clientEditorHolder.updateNote(value)

    override fun updateClientEditorSource(value: String) = clientEditorHolder.updateSource(value)

    override fun revealClientEditorSource() = clientEditorHolder.revealSource()

    override fun clearClientEditorSource() = clientEditorHolder.clearSource()

    override fun openClientEditorBirthday() = clientEditorHolder.openBirthday()

    override fun selectClientEditorBirthday(value: LocalDate) =
        clientEditorHolder.selectBirthday(value)

    override fun dismissClientEditorBirthday() = clientEditorHolder.dismissBirthday()

    override fun clearClientEditorBirthday() = clientEditorHolder.clearBirthday()

    override fun saveClientEditor() = clientEditorHolder.save()

    override fun cancelClientEditorDuplicateWarning() =
        clientEditorHolder.cancelDuplicateWarning()

    override fun saveClientEditorDespiteDuplicate() =
        clientEditorHolder.saveDespiteDuplicate()

    /**
     * Passes the holder's Boolean result through unchanged; the same holds for
     * confirmClientEditorDiscard and consumeClientEditorSave.
     */
    override fun requestClientEditorDismiss(): Boolean = clientEditorHolder.requestDismiss()

    override fun cancelClientEditorDiscard() = clientEditorHolder.cancelDiscard()

    override fun confirmClientEditorDiscard(): Boolean = clientEditorHolder.confirmDiscard()

    override fun consumeClientEditorSave(clientId: UUID): Boolean =
        clientEditorHolder.consumeSave(clientId)

    /**
     * A when used as an expression over the enum must be exhaustive, so adding a ClientListScope
     * constant fails to compile until it is mapped to a holder here.
     */
    private fun holder(scope: ClientListScope): ClientsStateHolder = when (scope) {
        ClientListScope.ACTIVE -> activeHolder
        ClientListScope.ARCHIVED -> archivedHolder
    }

    companion object {
        /** Creates a factory whose view model keeps the editor state in a SavedStateHandle. */
        fun factory(
            clientQueries: ClientQueries,
            clientMutations: ClientMutations,
            clock: Clock,
            zoneIdProvider: ZoneIdProvider,
            computationDispatcher: CoroutineDispatcher,
            clientDetailPresenter: ClientDetailPresenter,
            clientDetailRetryCoordinator: ClientDetailRetryCoordinator,
        ): ViewModelProvider.Factory = viewModelFactory {
            // createSavedStateHandle works only inside an initializer, where CreationExtras are
            // available. Each new view model gets its own handle, while the other dependencies are
            // the instances passed to factory.
            initializer {
                ClientsViewModel(
                    clientQueries = clientQueries,
                    clientMutations = clientMutations,
                    clock = clock,
                    zoneIdProvider = zoneIdProvider,
                    computationDispatcher = computationDispatcher,
                    clientDetailPresenter = clientDetailPresenter,
                    clientDetailRetryCoordinator = clientDetailRetryCoordinator,
                    clientEditorSavedState = SavedStateHandleClientEditorSavedState(
                        createSavedStateHandle(),
                    ),
                )
            }
        }
    }
}
