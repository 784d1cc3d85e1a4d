/*
 * Screen content state: loading, ready with a total count and sections, or failed.
 */
package app.velvitix.feature.clients.ui

sealed interface ClientsContentUiState {
    data object Loading : ClientsContentUiState

    data class Ready(
        val totalClientCount: Int,
        val sections: List<ClientListSectionUiModel>,
    ) : ClientsContentUiState

    data object Failed : ClientsContentUiState
}
