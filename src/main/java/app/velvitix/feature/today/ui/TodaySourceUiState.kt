/*
 * Describes one source's UI state; Ready still shows a value after a failed refresh, while Failed
 * carries no value.
 */
package app.velvitix.feature.today.ui

sealed interface TodaySourceUiState<out T> {
    data object Loading : TodaySourceUiState<Nothing>
    data class Ready<T>(
        val value: T,
        val hasRefreshFailure: Boolean
    ) : TodaySourceUiState<T>
    data object Failed : TodaySourceUiState<Nothing>
}
