/*
 * Summarizes one calendar day's markers: the visible ones plus appointment and event counts. Empty
 * is the all-zero default.
 */
package app.velvitix.feature.scheduling.domain

data class CalendarDayMarkers(
    val visible: List<CalendarMarkerProjection>,
    val appointmentCount: Int,
    val eventCount: Int,
    val overflowCount: Int,
) {
    /**
     * overflowCount is left out, so 3 appointments and 2 events give 5.
     */
    val totalCount: Int get() = appointmentCount + eventCount

    companion object {
        val Empty = CalendarDayMarkers(
            visible = emptyList(),
            appointmentCount = 0,
            eventCount = 0,
            overflowCount = 0,
        )
    }
}
