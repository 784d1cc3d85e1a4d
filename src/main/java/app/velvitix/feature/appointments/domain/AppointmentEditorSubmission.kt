/*
 * Values the reducer emits in Submit and SubmitSeries effects. priceMinor is null under package
 * billing or when the price is blank, and plannedPackageId is null under price billing.
 */
package app.velvitix.feature.appointments.domain

import java.time.Instant
import java.util.UUID

data class AppointmentEditorSubmission(
    val appointmentId: UUID,
    val clientId: UUID,
    val startsAt: Instant,
    val durationMinutes: Int,
    val serviceName: String?,
    val priceMinor: Long?,
    val note: String?,
    val plannedPackageId: UUID?,
    val serviceLines: List<AppointmentServiceLineDraft>,
)
