/*
 * Bundles the inputs for booking a client's appointments on several start dates that share one
 * duration, price, note and service lines.
 */
package app.velvitix.feature.appointments.data

import app.velvitix.feature.appointments.domain.AppointmentServiceLineDraft
import java.time.Instant
import java.util.UUID

/**
 * Conflicting dates are kept unless a caller sets skipsConflictingDates to true.
 */
data class AppointmentSeriesSubmission(
    val clientId: UUID,
    val startDates: List<Instant>,
    val durationMinutes: Int,
    val serviceName: String?,
    val priceMinor: Long?,
    val note: String?,
    val plannedPackageId: UUID?,
    val serviceLines: List<AppointmentServiceLineDraft>,
    val skipsConflictingDates: Boolean = false,
)
