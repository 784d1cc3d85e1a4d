/*
 * Carries the inputs for reopening an appointment in read-only properties: its expected status,
 * update time, package usage and active charge, plus IDs for the charge-reversal and reopened
 * entries.
 */
package app.velvitix.feature.appointments.domain

import app.velvitix.core.domain.model.AppointmentStatus
import java.time.Instant
import java.util.UUID

data class ReopenAppointmentCommand(
    val appointmentId: UUID,
    val expectedStatus: AppointmentStatus,
    val expectedAppointmentUpdatedAt: Instant,
    val expectedPackageUsage: ExpectedAppointmentPackageUsage?,
    val expectedActiveChargeId: UUID?,
    val chargeReversalEntryId: UUID,
    val reopenedEntryId: UUID,
)
