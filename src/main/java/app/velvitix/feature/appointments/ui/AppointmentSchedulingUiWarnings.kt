/*
 * Groups scheduling warnings: an outside-working-hours flag and lists of related appointments and
 * calendar blocks.
 */
package app.velvitix.feature.appointments.ui

data class AppointmentSchedulingUiWarnings(
    val outsideWorkingHours: Boolean,
    val appointments: List<AppointmentSchedulingUiAppointment>,
    val calendarBlocks: List<AppointmentSchedulingUiCalendarBlock>,
)
