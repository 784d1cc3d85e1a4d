/*
 * Holds one day's display text: a title and a list of entry lines.
 */
package app.velvitix.feature.appointments.ui

data class AppointmentSeriesConflictDayContent(
    val title: String,
    val entries: List<String>,
)
