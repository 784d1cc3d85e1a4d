package app.velvitix.feature.today.ui

/**
 * Refreshing and Failed keep the last value; only Loading has none.
 */
internal sealed interface TodaySharedValueState<out T> {
    data object Loading : TodaySharedValueState<Nothing>
    data class Ready<T>(val value: T) : TodaySharedValueState<T>
    data class Refreshing<T>(val previous: T) : TodaySharedValueState<T>
    data class Failed<T>(val previous: T) : TodaySharedValueState<T>
}
