/*
 * Exposes the shared read state as a StateFlow and lets callers retry those reads.
 */
package app.velvitix.feature.today.ui

import kotlinx.coroutines.flow.StateFlow

internal interface TodaySharedReadPresenter {
    val todaySharedReadState: StateFlow<TodaySharedReadState>

    fun retryTodaySharedReads()
}
