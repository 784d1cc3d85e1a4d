package app.velvitix.feature.appointments.data

import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.ClientLedgerEntry
import app.velvitix.core.domain.model.PackageUsage

/** Write set for appointment completion. */
data class AppointmentCompletionCommit(
    val appointment: Appointment,
    val chargeEntry: ClientLedgerEntry?,
    val paymentEntry: ClientLedgerEntry?,
    val packageUsage: PackageUsage?,
    val outcome: AppointmentCompletionMutationOutcome,
)
