/*
 * Records what a reopen produced: the appointment, an optional returned package usage, optional
 * charge-reversal and reopened ledger entries, and the outcome.
 */
package app.velvitix.feature.appointments.data

import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.ClientLedgerEntry
import app.velvitix.core.domain.model.PackageUsage

data class AppointmentReopenCommit(
    val appointment: Appointment,
    val returnedPackageUsage: PackageUsage?,
    val chargeReversalEntry: ClientLedgerEntry?,
    val reopenedEntry: ClientLedgerEntry?,
    val outcome: AppointmentReopenMutationOutcome,
)
