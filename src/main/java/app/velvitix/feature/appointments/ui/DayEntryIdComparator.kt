/*
 * Orders day entries by the string form of their id, compared as text.
 */
package app.velvitix.feature.appointments.ui

private class DayEntryIdComparator : Comparator<AppointmentPlannerDayEntryUiModel> {
    override fun compare(
        left: AppointmentPlannerDayEntryUiModel,
        right: AppointmentPlannerDayEntryUiModel,
    ): Int = compareValues(left.id.toString(), right.id.toString())
}
