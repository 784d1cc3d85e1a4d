/*
 * Declares the presenter behind both client list screens, extending the detail, action and editor
 * presenter contracts.
 */
package app.velvitix.feature.clients.ui

import app.velvitix.feature.clients.domain.ClientListScope
import kotlinx.coroutines.flow.StateFlow

interface ClientsPresenter :
    ClientDetailPresenter,
    ClientDetailActionPresenter,
    ClientEditorPresenter {
    /**
     * Each list has its own stream, and the commands below take a ClientListScope that names which
     * list they target.
     */
    val activeState: StateFlow<ClientsUiState>
    val archivedState: StateFlow<ClientsUiState>

    fun startSearch(scope: ClientListScope)

    fun updateSearchQuery(
        scope: ClientListScope,
        query: String,
    )

    fun clearSearch(scope: ClientListScope)

    fun closeSearch(scope: ClientListScope)

    fun retry(scope: ClientListScope)
}
