/*
 * Pairs a search query with the client list content computed for it.
 */
package app.velvitix.feature.clients.ui

internal data class ComputedClientList(
    val searchQuery: String,
    val content: ClientsContentUiState,
)
