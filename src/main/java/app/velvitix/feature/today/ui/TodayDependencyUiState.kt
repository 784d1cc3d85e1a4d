/*
 * Tracks one dependency's load: Loading and Failed carry no value, while Ready holds the value
 * with its refresh flags.
 */
package app.velvitix.feature.today.ui

sealed interface TodayDependencyUiState<out T> {
    data object Loading : TodayDependencyUiState<Nothing>

    data object Failed : TodayDependencyUiState<Nothing>

    data class Ready<T>(
        val value: T,
        val isRefreshing: Boolean,
        val hasRefreshFailure: Boolean,
    ) : TodayDependencyUiState<T>
}
