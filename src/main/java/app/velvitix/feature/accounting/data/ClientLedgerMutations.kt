package app.velvitix.feature.accounting.data

import app.velvitix.core.data.transaction.VelvitixTransactionDecision
import app.velvitix.core.domain.DomainValueLimits
import app.velvitix.core.domain.ledger.ClientLedgerWriteRuleFailure
import app.velvitix.core.domain.ledger.ClientLedgerWriteRules
import app.velvitix.core.domain.model.ClientLedgerEntry
import app.velvitix.core.domain.model.ClientLedgerEntryKind
import app.velvitix.feature.accounting.domain.ManualAdjustmentCommand
import app.velvitix.feature.accounting.domain.RecordPaymentCommand
import app.velvitix.feature.accounting.domain.appointmentId
import app.velvitix.feature.accounting.domain.packageId

/**
 * A replay commits instead of rolling back, so a retried request that already landed returns
 * success with the stored entry.
 */
internal fun alreadyCommitted(
    entry: ClientLedgerEntry,
): VelvitixTransactionDecision<ClientLedgerMutationCommit, ClientLedgerMutationRejection> =
    VelvitixTransactionDecision.Commit(
        ClientLedgerMutationCommit(
            entry = entry,
            outcome = ClientLedgerMutationOutcome.ALREADY_COMMITTED,
        ),
    )

internal fun rejected(
    rejection: ClientLedgerMutationRejection,
): VelvitixTransactionDecision<ClientLedgerMutationCommit, ClientLedgerMutationRejection> =
    VelvitixTransactionDecision.Rollback(rejection)

/**
 * Rebuilds the entry this command would write and compares it with the stored one. createdAt is
 * taken from the stored entry, so only the request's intent decides the match. A command the write
 * rules reject never matches.
 */
internal fun ClientLedgerEntry.matchesPaymentReplay(command: RecordPaymentCommand): Boolean {
    val expected = ClientLedgerWriteRules.paymentEntryOrNull(
        id = command.entryId,
        clientId = command.clientId,
        amountMinor = command.amountMinor,
        occurredAt = command.occurredAt,
        note = command.note,
        appointmentId = command.context.appointmentId,
        packageId = command.context.packageId,
        createdAt = createdAt,
    ) ?: return false
    return matchesStoredIntent(expected, requiresUserOccurredAt = true)
}

/**
 * Same replay check as payments, with direction also part of the compared intent.
 */
internal fun ClientLedgerEntry.matchesManualAdjustmentReplay(command: ManualAdjustmentCommand): Boolean {
    val expected = ClientLedgerWriteRules.manualAdjustmentEntryOrNull(
        id = command.entryId,
        clientId = command.clientId,
        amountMinor = command.amountMinor,
        direction = command.direction,
        occurredAt = command.occurredAt,
        note = command.note,
        createdAt = createdAt,
    ) ?: return false
    return matchesStoredIntent(expected, requiresUserOccurredAt = true)
}

// A stored entry matches only if it carries the same intent and was never updated or voided.
private fun ClientLedgerEntry.matchesStoredIntent(
    expected: ClientLedgerEntry,
    requiresUserOccurredAt: Boolean = false,
): Boolean = id == expected.id &&
    clientId == expected.clientId &&
    kind == expected.kind &&
    balanceDeltaMinor == expected.balanceDeltaMinor &&
    currencyCode == expected.currencyCode &&
    (if (requiresUserOccurredAt) occurredAt == expected.occurredAt else occurredAt == createdAt) &&
    title == expected.title &&
    note == expected.note &&
    appointmentId == expected.appointmentId &&
    packageId == expected.packageId &&
    reversesEntryId == expected.reversesEntryId &&
    metadataJson == expected.metadataJson &&
    updatedAt == createdAt &&
    voidedAt == null

/**
 * Allowed delta per target kind. Payments run from 1 to 10_000_000_000 minor units. Charges run
 * from -10_000_000_000 to 0, zero included. Manual adjustments take any nonzero valid magnitude.
 * Every other kind is rejected.
 */
internal fun Long.isValidForTarget(kind: ClientLedgerEntryKind): Boolean = when (kind) {
    ClientLedgerEntryKind.PAYMENT -> this in 1L..10_000_000_000L
    ClientLedgerEntryKind.APPOINTMENT_CHARGE,
    ClientLedgerEntryKind.PACKAGE_CHARGE,
    -> this in -10_000_000_000L..0L
    ClientLedgerEntryKind.MANUAL_ADJUSTMENT -> this != 0L && DomainValueLimits.isValidMoneyMagnitude(this)
    else -> false
}

/**
 * With no else branch, a new failure value will not compile until it is mapped to a rejection
 * here.
 */
internal fun ClientLedgerWriteRuleFailure.toRejection(): ClientLedgerMutationRejection = when (this) {
    ClientLedgerWriteRuleFailure.INVALID_AMOUNT -> ClientLedgerMutationRejection.InvalidAmount
    ClientLedgerWriteRuleFailure.TARGET_VOIDED -> ClientLedgerMutationRejection.TargetVoided
    ClientLedgerWriteRuleFailure.TARGET_KIND_UNSUPPORTED -> ClientLedgerMutationRejection.TargetKindUnsupported
    ClientLedgerWriteRuleFailure.TARGET_ALREADY_REVERSED -> ClientLedgerMutationRejection.TargetAlreadyReversed
    ClientLedgerWriteRuleFailure.TARGET_NOT_REVERSIBLE -> ClientLedgerMutationRejection.TargetNotReversible
    ClientLedgerWriteRuleFailure.NO_AMOUNT_CHANGE -> ClientLedgerMutationRejection.NoAmountChange
    ClientLedgerWriteRuleFailure.INCONSISTENT_HISTORY -> ClientLedgerMutationRejection.InconsistentLedgerHistory
    ClientLedgerWriteRuleFailure.ARITHMETIC_OVERFLOW -> ClientLedgerMutationRejection.ArithmeticOverflow
}
