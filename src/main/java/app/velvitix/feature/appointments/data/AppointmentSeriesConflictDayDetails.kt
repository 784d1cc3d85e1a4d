/*
 * Pairs one series occurrence's start instant with the scheduling warning details found for it.
 */
package app.velvitix.feature.appointments.data

import app.velvitix.feature.scheduling.data.SchedulingWarningDetails
import java.time.Instant

data class AppointmentSeriesConflictDayDetails(
    val startsAt: Instant,
    val details: List<SchedulingWarningDetails>,
)
