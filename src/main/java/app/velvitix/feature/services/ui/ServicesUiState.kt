/*
 * Models the services catalog screen as one of three states: loading, a ready list of items, or
 * failed.
 */
package app.velvitix.feature.services.ui

import androidx.compose.runtime.Immutable

sealed interface ServicesUiState {
    @Immutable
    data object Loading : ServicesUiState

    @Immutable
    data class Ready(val services: List<ServiceListItemUiModel>) : ServicesUiState

    @Immutable
    data object Failed : ServicesUiState
}
