/*
 * Immutable snapshot of the clients screen: list scope, search bar state and list content.
 */
package app.velvitix.feature.clients.ui

import app.velvitix.feature.clients.domain.ClientListScope

data class ClientsUiState(
    val scope: ClientListScope,
    val isSearchActive: Boolean,
    val searchQuery: String,
    val content: ClientsContentUiState,
)
