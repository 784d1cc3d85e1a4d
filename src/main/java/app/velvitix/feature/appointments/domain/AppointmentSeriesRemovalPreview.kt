/*
 * Plain value pairing a removal count with whether this appointment is included.
 */
package app.velvitix.feature.appointments.domain

data class AppointmentSeriesRemovalPreview(
    val removedCount: Int,
    val includesThisAppointment: Boolean,
)
