package app.velvitix.feature.appointments.data

import app.velvitix.core.data.transaction.AppointmentLedgerInspectionFailure
import app.velvitix.core.data.transaction.VelvitixTransactionDecision
import app.velvitix.core.domain.ledger.ClientLedgerWriteRuleFailure
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentStatus
import app.velvitix.core.domain.model.PackageUsage
import java.time.Instant
import java.util.UUID

/**
 * Disjoint from the closed set. A status outside both sets counts as neither open nor closed.
 */
private val OPEN_APPOINTMENT_STATUSES: Set<AppointmentStatus> = setOf(
    AppointmentStatus.REQUESTED,
    AppointmentStatus.CONFIRMED,
)

private val CLOSED_APPOINTMENT_STATUSES: Set<AppointmentStatus> = setOf(
    AppointmentStatus.COMPLETED,
    AppointmentStatus.CANCELLED,
)

/**
 * Each helper fixes the commit type, so Rollback(rejection) fits the decision type of its own
 * operation.
 */
private fun confirmationRejected(
    rejection: AppointmentLifecycleMutationRejection,
): VelvitixTransactionDecision<
    AppointmentConfirmationCommit,
    AppointmentLifecycleMutationRejection,
    > = VelvitixTransactionDecision.Rollback(rejection)

private fun plannedPackageRejected(
    rejection: AppointmentLifecycleMutationRejection,
): VelvitixTransactionDecision<
    AppointmentPlannedPackageCommit,
    AppointmentLifecycleMutationRejection,
    > = VelvitixTransactionDecision.Rollback(rejection)

private fun cancellationRejected(
    rejection: AppointmentLifecycleMutationRejection,
): VelvitixTransactionDecision<
    AppointmentCancellationCommit,
    AppointmentLifecycleMutationRejection,
    > = VelvitixTransactionDecision.Rollback(rejection)

/**
 * A cancellation that commits always reports CANCELLED. Either usage may be null.
 */
private fun cancellationCommitted(
    appointment: Appointment,
    packageUsage: PackageUsage?,
    returnedPackageUsage: PackageUsage?,
): VelvitixTransactionDecision<
    AppointmentCancellationCommit,
    AppointmentLifecycleMutationRejection,
    > = VelvitixTransactionDecision.Commit(
    AppointmentCancellationCommit(
        appointment = appointment,
        packageUsage = packageUsage,
        returnedPackageUsage = returnedPackageUsage,
        outcome = AppointmentCancellationMutationOutcome.CANCELLED,
    ),
)

private fun reopenRejected(
    rejection: AppointmentLifecycleMutationRejection,
): VelvitixTransactionDecision<
    AppointmentReopenCommit,
    AppointmentLifecycleMutationRejection,
    > = VelvitixTransactionDecision.Rollback(rejection)

/**
 * Reopening an already open appointment commits unchanged with ALREADY_OPEN, so the caller sees
 * success rather than a rejection. The three nulls are passed by position, so their order must
 * match the constructor.
 */
private fun alreadyOpen(
    appointment: Appointment,
): VelvitixTransactionDecision<
    AppointmentReopenCommit,
    AppointmentLifecycleMutationRejection,
    > = VelvitixTransactionDecision.Commit(
    AppointmentReopenCommit(
        appointment,
        null,
        null,
        null,
        AppointmentReopenMutationOutcome.ALREADY_OPEN,
    ),
)

/**
 * Only status and time change; plannedPackageId is kept.
 */
private fun Appointment.cancelledAt(
    updatedAt: Instant,
): Appointment = copy(
    status = AppointmentStatus.CANCELLED,
    updatedAt = updatedAt,
)

// A returned package becomes the planned one again; otherwise the current plan is kept.
private fun Appointment.reopenedAt(
    updatedAt: Instant,
    returnedPackageId: UUID?,
): Appointment = copy(
    status = AppointmentStatus.CONFIRMED,
    plannedPackageId = returnedPackageId ?: plannedPackageId,
    updatedAt = updatedAt,
)

/**
 * Only overflow keeps its own rejection. Through `else`, any other or newly added write-rule
 * failure becomes InconsistentLedgerHistory.
 */
private fun ClientLedgerWriteRuleFailure.toLifecycleRejection():
    AppointmentLifecycleMutationRejection = when (this) {
    ClientLedgerWriteRuleFailure.ARITHMETIC_OVERFLOW ->
        AppointmentLifecycleMutationRejection.ArithmeticOverflow
    else -> AppointmentLifecycleMutationRejection.InconsistentLedgerHistory
}

/**
 * No `else` branch, so adding an inspection failure value fails compilation until it is mapped
 * here.
 */
private fun AppointmentLedgerInspectionFailure.toLifecycleRejection():
    AppointmentLifecycleMutationRejection = when (this) {
    AppointmentLedgerInspectionFailure.INCONSISTENT_HISTORY ->
        AppointmentLifecycleMutationRejection.InconsistentLedgerHistory

    AppointmentLedgerInspectionFailure.ARITHMETIC_OVERFLOW ->
        AppointmentLifecycleMutationRejection.ArithmeticOverflow
}
