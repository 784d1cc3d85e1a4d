package app.velvitix.feature.appointments.data

import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.PackageUsage

/** Write set for appointment cancellation. */
data class AppointmentCancellationCommit(
    val appointment: Appointment,
    val packageUsage: PackageUsage?,
    val returnedPackageUsage: PackageUsage?,
    val outcome: AppointmentCancellationMutationOutcome,
)
