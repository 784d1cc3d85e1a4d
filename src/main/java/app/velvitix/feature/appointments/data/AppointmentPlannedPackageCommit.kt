/*
 * Carries the result of a planned package change: the appointment, an optional returned package
 * usage, and the outcome.
 */
package app.velvitix.feature.appointments.data

import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.PackageUsage

data class AppointmentPlannedPackageCommit(
    val appointment: Appointment,
    val returnedPackageUsage: PackageUsage?,
    val outcome: AppointmentPlannedPackageMutationOutcome
)
