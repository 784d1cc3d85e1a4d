package app.velvitix.feature.today.ui

/**
 * Refreshing keeps the last value and Failed keeps it when there was one; Loading has none.
 */
internal sealed interface TodaySharedValueState<out T> {
    data object Loading : TodaySharedValueState<Nothing>
    data class Ready<T>(val value: T) : TodaySharedValueState<T>
    data class Refreshing<T>(val previous: T) : TodaySharedValueState<T>
    data class Failed<T>(val previous: T?) : TodaySharedValueState<T>
}
