package app.velvitix.feature.clients.ui

import app.velvitix.feature.clients.domain.ClientListScope

/**
 * Starts in loading, with search closed and an empty query.
 */
internal fun initialState(
    scope: ClientListScope,
): ClientsUiState {
    return ClientsUiState(
        scope = scope,
        isSearchActive = false,
        searchQuery = "",
        content = ClientsContentUiState.Loading,
    )
}
