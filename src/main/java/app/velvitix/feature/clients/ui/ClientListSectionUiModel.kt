/*
 * One titled group of client rows, in display order.
 */
package app.velvitix.feature.clients.ui

data class ClientListSectionUiModel(
    val title: String,
    val clients: List<ClientListItemUiModel>,
)
