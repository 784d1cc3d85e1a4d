/*
 * Holds the appointments removed when a series end is committed.
 */
package app.velvitix.feature.appointments.data

import app.velvitix.core.domain.model.Appointment

data class AppointmentSeriesEndCommit(
    val removedAppointments: List<Appointment>,
)
