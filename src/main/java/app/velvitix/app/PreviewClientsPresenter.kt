/*
 * Backs ClientsPresenter with a singleton that exposes five flows built once when the object
 * initializes: two list flows derived from one empty Ready state, Inactive detail and editor
 * states, and an Idle action state. All commands, from search, archive and restore to every editor
 * field update and save path, ignore their arguments and return Unit. Boolean queries are
 * constant: dismiss and discard requests answer true, and consumeClientEditorSave answers false.
 */
package app.velvitix.app

import app.velvitix.feature.clients.domain.ClientListScope
import app.velvitix.feature.clients.ui.ClientDetailActionUiState
import app.velvitix.feature.clients.ui.ClientDetailUiState
import app.velvitix.feature.clients.ui.ClientEditorUiState
import app.velvitix.feature.clients.ui.ClientsContentUiState
import app.velvitix.feature.clients.ui.ClientsPresenter
import app.velvitix.feature.clients.ui.ClientsUiState
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal object PreviewClientsPresenter : ClientsPresenter {
    /**
     * Shared template for both list flows: an empty query with search off, and Ready content with
     * zero clients in zero sections, so neither list is ever in a loading or failed state.
     */
    private val emptyState = ClientsUiState(
        scope = ClientListScope.ACTIVE,
        isSearchActive = false,
        searchQuery = "",
        content = ClientsContentUiState.Ready(totalClientCount = 0, sections = emptyList()),
    )

    override val activeState: StateFlow<ClientsUiState> = MutableStateFlow(emptyState)
    /**
     * Copies the template and changes only scope, so the archived flow matches the active one in
     * every other field; for example, its content is the same Ready value with totalClientCount 0.
     */
    override val archivedState: StateFlow<ClientsUiState> =
        MutableStateFlow(emptyState.copy(scope = ClientListScope.ARCHIVED))
    override val clientDetailState: StateFlow<ClientDetailUiState> =
        MutableStateFlow<ClientDetailUiState>(ClientDetailUiState.Inactive)
    override val clientDetailActionState: StateFlow<ClientDetailActionUiState> =
        MutableStateFlow<ClientDetailActionUiState>(ClientDetailActionUiState.Idle)
    override val clientEditorState: StateFlow<ClientEditorUiState> =
        MutableStateFlow<ClientEditorUiState>(ClientEditorUiState.Inactive)

    /**
     * Retry takes a scope, but there is nothing per scope to reload, so ACTIVE and ARCHIVED calls
     * are equally no-ops.
     */
    override fun retry(scope: ClientListScope) = Unit

    /**
     * Search calls never change searchQuery or isSearchActive; the flows never emit after they
     * are built.
     */
    override fun updateSearchQuery(scope: ClientListScope, query: String) = Unit

    override fun startSearch(scope: ClientListScope) = Unit

    override fun closeSearch(scope: ClientListScope) = Unit

    override fun clearSearch(scope: ClientListScope) = Unit

    override fun activateClientDetail(clientId: UUID) = Unit

    override fun retryClientDetail() = Unit

    override fun restoreClient(clientId: UUID) = Unit

    override fun requestClientArchive(clientId: UUID) = Unit

    override fun dismissClientArchiveConfirmation() = Unit

    override fun confirmClientArchive() = Unit

    override fun retryClientDetailAfterMutation() = Unit

    override fun dismissClientDetailMutationFailure() = Unit

    override fun deactivateClientDetail(clientId: UUID) = Unit

    override fun activateNewClientEditor() = Unit

    override fun activateClientEditor(clientId: UUID) = Unit

    override fun retryClientEditor() = Unit

    override fun updateClientEditorName(value: String) = Unit

    override fun updateClientEditorPhone(value: String) = Unit

    override fun updateClientEditorSource(value: String) = Unit

    override fun clearClientEditorSource() = Unit

    override fun revealClientEditorSource() = Unit

    override fun updateClientEditorNote(value: String) = Unit

    override fun updateClientEditorImportantInfo(value: String) = Unit

    override fun openClientEditorBirthday() = Unit

    override fun selectClientEditorBirthday(value: LocalDate) = Unit

    override fun dismissClientEditorBirthday() = Unit

    override fun clearClientEditorBirthday() = Unit

    override fun saveClientEditor() = Unit

    /**
     * The duplicate path and its cancellation do nothing, and since saveClientEditor does nothing
     * as well, the editor state never leaves Inactive for a duplicate warning.
     */
    override fun saveClientEditorDespiteDuplicate() = Unit

    override fun cancelClientEditorDuplicateWarning() = Unit

    override fun requestClientEditorDismiss(): Boolean = true

    override fun confirmClientEditorDiscard(): Boolean = true

    override fun cancelClientEditorDiscard() = Unit

    /**
     * Returns false for every clientId, because no save in this object ever completes.
     */
    override fun consumeClientEditorSave(clientId: UUID): Boolean = false
}
