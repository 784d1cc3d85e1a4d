/*
 * Search bar state: whether search is open and its query text.
 */
package app.velvitix.feature.clients.ui

internal data class ClientSearchUiState(
    val isActive: Boolean = false,
    val query: String = "",
)
