/*
 * Carries the inputs for setting an appointment's planned package in read-only properties,
 * alongside its expected status, update time and package usage; both package fields accept null.
 */
package app.velvitix.feature.appointments.domain

import app.velvitix.core.domain.model.AppointmentStatus
import java.time.Instant
import java.util.UUID

data class SetAppointmentPlannedPackageCommand(
    val appointmentId: UUID,
    val expectedStatus: AppointmentStatus,
    val expectedAppointmentUpdatedAt: Instant,
    val expectedPackageUsage: ExpectedAppointmentPackageUsage?,
    val plannedPackageId: UUID?,
)
