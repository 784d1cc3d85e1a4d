package app.velvitix.feature.appointments.data

import app.velvitix.core.domain.model.Appointment
import app.velvitix.feature.appointments.domain.AppointmentServiceLineDraft

/** An existing series member paired with the appointment that replaces it. */
internal data class AppointmentSeriesMemberUpdate(
    val current: Appointment,
    val replacement: Appointment,
    val serviceLines: List<AppointmentServiceLineDraft>? = null
)
