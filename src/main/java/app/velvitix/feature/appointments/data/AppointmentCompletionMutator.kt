/*
 * Contract for completing an appointment in one transaction, which yields a commit or a rejection,
 * and for giving out ids for the entries and usage a command names.
 */
package app.velvitix.feature.appointments.data

import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.feature.appointments.domain.CompleteAppointmentCommand
import java.util.UUID

interface AppointmentCompletionMutator {
    suspend fun complete(
        command: CompleteAppointmentCommand,
    ): VelvitixTransactionResult<AppointmentCompletionCommit, AppointmentCompletionMutationRejection>

    fun newLedgerEntryId(): UUID
    fun newPackageUsageId(): UUID
}
