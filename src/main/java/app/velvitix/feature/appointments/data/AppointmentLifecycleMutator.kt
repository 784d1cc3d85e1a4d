/*
 * Abstracts appointment lifecycle changes for callers: confirm, set planned package, cancel and
 * reopen, each returning a transaction result that holds a commit or a lifecycle rejection. The
 * two id methods supply fresh UUIDs that callers place in commands. A repeated command with the
 * same ids can then be matched against rows written by an earlier attempt.
 */
package app.velvitix.feature.appointments.data

import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.feature.appointments.domain.CancelAppointmentCommand
import app.velvitix.feature.appointments.domain.ConfirmRequestedAppointmentCommand
import app.velvitix.feature.appointments.domain.ReopenAppointmentCommand
import app.velvitix.feature.appointments.domain.SetAppointmentPlannedPackageCommand
import java.util.UUID

interface AppointmentLifecycleMutator {
    fun newPackageUsageId(): UUID

    fun newLedgerEntryId(): UUID

    /**
     * The rejection type is an out projection, so an implementation may return a result typed with
     * AppointmentLifecycleMutationRejection or a subtype of it.
     */
    suspend fun confirmRequested(
        command: ConfirmRequestedAppointmentCommand,
    ): VelvitixTransactionResult<
        AppointmentConfirmationCommit,
        out AppointmentLifecycleMutationRejection,
        >

    suspend fun setPlannedPackage(
        command: SetAppointmentPlannedPackageCommand,
    ): VelvitixTransactionResult<
        AppointmentPlannedPackageCommit,
        out AppointmentLifecycleMutationRejection,
        >

    suspend fun cancel(
        command: CancelAppointmentCommand,
    ): VelvitixTransactionResult<
        AppointmentCancellationCommit,
        out AppointmentLifecycleMutationRejection,
        >

    suspend fun reopen(
        command: ReopenAppointmentCommand,
    ): VelvitixTransactionResult<
        AppointmentReopenCommit,
        out AppointmentLifecycleMutationRejection,
        >
}
