/*
 * Holds the appointment, service and service-line lists that combinePrimary joins and
 * combineSnapshot then copies into the editor snapshot.
 */
package app.velvitix.feature.appointments.data

import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentServiceLine
import app.velvitix.core.domain.model.Service

internal data class AppointmentEditorPrimarySnapshot(
    val appointments: List<Appointment>,
    val services: List<Service>,
    val serviceLines: List<AppointmentServiceLine>,
)
