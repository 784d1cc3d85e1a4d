/*
 * Pairs one schedule date with the list of appointments grouped under that day.
 */
package app.velvitix.feature.today.domain

import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.scheduling.ScheduleDate

data class PastOpenAppointmentDay(
    val date: ScheduleDate,
    val appointments: List<Appointment>,
)
