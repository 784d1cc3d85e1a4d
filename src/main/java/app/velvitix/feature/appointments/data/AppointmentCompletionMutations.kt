package app.velvitix.feature.appointments.data

import app.velvitix.core.data.transaction.AppointmentLedgerInspectionFailure
import app.velvitix.core.data.transaction.VelvitixTransactionDecision
import app.velvitix.core.domain.ledger.ClientLedgerWriteRuleFailure
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentStatus
import app.velvitix.core.domain.model.ClientLedgerEntry
import app.velvitix.core.domain.model.PackageUsage
import app.velvitix.feature.appointments.domain.AppointmentCompletionPaymentBreakdown
import app.velvitix.feature.appointments.domain.AppointmentCompletionPaymentFailure
import app.velvitix.feature.appointments.domain.AppointmentCompletionRuleResult
import java.time.Instant
import java.util.UUID

/**
 * Outcome is always COMPLETED; charge, payment and package usage are all required.
 */
internal fun committed(
    appointment: Appointment,
    chargeEntry: ClientLedgerEntry,
    paymentEntry: ClientLedgerEntry,
    packageUsage: PackageUsage,
): VelvitixTransactionDecision<AppointmentCompletionCommit, AppointmentCompletionMutationRejection> =
    VelvitixTransactionDecision.Commit(
        AppointmentCompletionCommit(
            appointment = appointment,
            chargeEntry = chargeEntry,
            paymentEntry = paymentEntry,
            packageUsage = packageUsage,
            outcome = AppointmentCompletionMutationOutcome.COMPLETED,
        ),
    )

internal fun rejected(
    rejection: AppointmentCompletionMutationRejection,
): VelvitixTransactionDecision<AppointmentCompletionCommit, AppointmentCompletionMutationRejection> =
    VelvitixTransactionDecision.Rollback(rejection)

/**
 * The three completion shapes are exclusive: price only, package only, or neither. Each clears the
 * other field, so a completed appointment never holds both.
 */
internal fun Appointment.completedWithPrice(
    priceMinor: Long,
    updatedAt: Instant,
): Appointment = copy(
    status = AppointmentStatus.COMPLETED,
    priceMinor = priceMinor,
    plannedPackageId = null,
    updatedAt = updatedAt,
)

internal fun Appointment.completedWithPackage(
    packageId: UUID,
    updatedAt: Instant,
): Appointment = copy(
    status = AppointmentStatus.COMPLETED,
    priceMinor = null,
    plannedPackageId = packageId,
    updatedAt = updatedAt,
)

internal fun Appointment.completedWithoutCharge(
    updatedAt: Instant,
): Appointment = copy(
    status = AppointmentStatus.COMPLETED,
    priceMinor = null,
    plannedPackageId = null,
    updatedAt = updatedAt,
)

/**
 * A package or no-charge completion never matches: plannedPackageId must be null and a null price
 * never equals priceMinor.
 */
internal fun Appointment.matchesCompletedPrice(priceMinor: Long): Boolean =
    status == AppointmentStatus.COMPLETED &&
        this.priceMinor == priceMinor &&
        plannedPackageId == null

/**
 * Discards the failure reason: INVALID_PRICE and ARITHMETIC_OVERFLOW both become null.
 */
internal fun successfulBreakdownOrNull(
    priceMinor: Long,
    sourceLocalBalanceMinor: Long,
): AppointmentCompletionPaymentBreakdown? =
    when (val result = AppointmentCompletionPaymentBreakdown.calculate(priceMinor, sourceLocalBalanceMinor)) {
        is AppointmentCompletionRuleResult.Success -> result.value
        is AppointmentCompletionRuleResult.Rejected -> null
    }

/**
 * The when is exhaustive over the enum, so a new payment failure must be mapped here before this
 * compiles.
 */
private fun AppointmentCompletionPaymentFailure.toCompletionRejection(): AppointmentCompletionMutationRejection =
    when (this) {
        AppointmentCompletionPaymentFailure.INVALID_PRICE ->
            AppointmentCompletionMutationRejection.InvalidClosingPrice
        AppointmentCompletionPaymentFailure.ARITHMETIC_OVERFLOW ->
            AppointmentCompletionMutationRejection.ArithmeticOverflow
    }

/**
 * Only ARITHMETIC_OVERFLOW keeps its identity; every other ledger rule failure, including values
 * added later, falls into InconsistentLedgerHistory.
 */
private fun ClientLedgerWriteRuleFailure.toCompletionRejection(): AppointmentCompletionMutationRejection =
    when (this) {
        ClientLedgerWriteRuleFailure.ARITHMETIC_OVERFLOW ->
            AppointmentCompletionMutationRejection.ArithmeticOverflow
        else -> AppointmentCompletionMutationRejection.InconsistentLedgerHistory
    }

private fun AppointmentLedgerInspectionFailure.toCompletionRejection(): AppointmentCompletionMutationRejection =
    when (this) {
        AppointmentLedgerInspectionFailure.INCONSISTENT_HISTORY ->
            AppointmentCompletionMutationRejection.InconsistentLedgerHistory
        AppointmentLedgerInspectionFailure.ARITHMETIC_OVERFLOW ->
            AppointmentCompletionMutationRejection.ArithmeticOverflow
    }
