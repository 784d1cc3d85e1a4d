/*
 * Reduces per-day conflict content to at most three day sections with three rows each. Overflow is
 * reported through footers and a trailing section.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.core.designsystem.AppointmentConflictWarningSection

internal object AppointmentSeriesConflictSummary {
    /**
     * The same limit caps both the number of days and the entries per day.
     */
    const val VISIBLE_VALUE_LIMIT = 3

    fun sections(
        days: List<AppointmentSeriesConflictDayContent>,
        moreDatesTitle: String,
        moreDatesValue: (Int) -> String,
        moreOverlaps: (Int) -> String,
    ): List<AppointmentConflictWarningSection> {
        val daySections = days
            .take(VISIBLE_VALUE_LIMIT)
            .map { day ->
                val hiddenOverlapCount = (day.entries.size - VISIBLE_VALUE_LIMIT).coerceAtLeast(0)
                AppointmentConflictWarningSection(
                    title = day.title,
                    rows = day.entries.take(VISIBLE_VALUE_LIMIT),
                    footer = hiddenOverlapCount.takeIf { it > 0 }?.let(moreOverlaps),
                )
            }
        // With 5 days, 3 are shown and a trailing section holding moreDatesValue(2) is appended.
        val hiddenDateCount = (days.size - VISIBLE_VALUE_LIMIT).coerceAtLeast(0)
        if (hiddenDateCount == 0) return daySections
        return daySections + AppointmentConflictWarningSection(
            title = moreDatesTitle,
            rows = listOf(moreDatesValue(hiddenDateCount)),
        )
    }
}
