/*
 * Request to extend an anchor appointment's series with start dates; conflict skipping defaults to
 * off.
 */
package app.velvitix.feature.appointments.data

import java.time.Instant
import java.util.UUID

data class AppointmentSeriesExtensionSubmission(
    val anchorAppointmentId: UUID,
    val startDates: List<Instant>,
    val skipsConflictingDates: Boolean = false,
)
