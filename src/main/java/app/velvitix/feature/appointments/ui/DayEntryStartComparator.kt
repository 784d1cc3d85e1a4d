/*
 * Orders day entries by start instant alone, with no tie-break on end.
 */
package app.velvitix.feature.appointments.ui

private class DayEntryStartComparator : Comparator<AppointmentPlannerDayEntryUiModel> {
    override fun compare(
        left: AppointmentPlannerDayEntryUiModel,
        right: AppointmentPlannerDayEntryUiModel,
    ): Int = compareValues(left.start, right.start)
}
