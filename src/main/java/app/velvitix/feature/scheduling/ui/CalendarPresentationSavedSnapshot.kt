/*
 * Holds the selected date and calendar expansion flag for later restoring.
 */
package app.velvitix.feature.scheduling.ui

import app.velvitix.core.domain.scheduling.ScheduleDate

data class CalendarPresentationSavedSnapshot(
    val selectedDate: ScheduleDate,
    val isCalendarExpanded: Boolean,
)
