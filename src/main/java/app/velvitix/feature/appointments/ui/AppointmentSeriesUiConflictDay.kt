/*
 * Pairs a start instant with the scheduling warnings that apply to it.
 */
package app.velvitix.feature.appointments.ui

import java.time.Instant

data class AppointmentSeriesUiConflictDay(
    val startsAt: Instant,
    val warnings: AppointmentSchedulingUiWarnings
)
