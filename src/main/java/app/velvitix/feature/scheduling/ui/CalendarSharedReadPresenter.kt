/*
 * Exposes shared calendar read state as a flow, plus a retry and a first-reveal acknowledgement.
 */
package app.velvitix.feature.scheduling.ui

import kotlinx.coroutines.flow.StateFlow

interface CalendarSharedReadPresenter {
    val calendarSharedReadState: StateFlow<CalendarSharedReadState>

    fun retryCalendarSharedReads()

    fun markCalendarExpansionFirstRevealShown()
}
