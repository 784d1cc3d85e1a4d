package app.velvitix.feature.appointments.ui

import app.velvitix.core.domain.scheduling.DayAvailability

/**
 * Orders day availabilities by their date, earliest first, using compareValues.
 */
private class RefreshDerivedDateComparator : Comparator<DayAvailability> {
    override fun compare(
        left: DayAvailability,
        right: DayAvailability,
    ): Int = compareValues(left.date, right.date)
}
