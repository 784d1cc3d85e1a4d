/*
 * Function reference that returns an appointment's startsAt instant, usable as a sort key.
 */
package app.velvitix.feature.today.ui

import app.velvitix.core.domain.model.Appointment

import java.time.Instant

private val openAppointmentOrderingStartsAt: (Appointment) -> Instant = Appointment::startsAt
