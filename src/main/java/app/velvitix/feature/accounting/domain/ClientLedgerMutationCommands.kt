/*
 * Decides whether a stored ledger entry is exactly what replaying a payment, amount-correction or
 * reversal command would write. It rebuilds the expected entry through ClientLedgerWriteRules,
 * using the stored entry's own createdAt, and then compares the two field by field. If the rules
 * reject the command, the result is false. Correction entries carry metadata JSON built from the
 * command's two amounts, so a replay can tell them apart. Small getters pull the appointment or
 * package id out of a payment context.
 */
package app.velvitix.feature.accounting.domain

import app.velvitix.core.domain.ledger.ClientLedgerTargetState
import app.velvitix.core.domain.ledger.ClientLedgerWriteRuleResult
import app.velvitix.core.domain.ledger.ClientLedgerWriteRules
import app.velvitix.core.domain.model.ClientLedgerEntry
import java.util.UUID

/** Checks whether this stored entry is exactly the payment entry the command would produce. */
fun ClientLedgerEntry.matchesPaymentCommand(command: RecordPaymentCommand): Boolean {
    // Passing the stored createdAt means a difference in creation time can never cause a mismatch.
    // A null result means the rules reject this command, so no stored entry can match it.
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
    // createdAt is not compared because the expected entry already uses this entry's value. The
    // entry must also be unlinked, carry no metadata, never have been updated and not be voided.
    return id == expected.id &&
        clientId == expected.clientId &&
        kind == expected.kind &&
        balanceDeltaMinor == expected.balanceDeltaMinor &&
        currencyCode == expected.currencyCode &&
        occurredAt == expected.occurredAt &&
        title == expected.title &&
        note == expected.note &&
        appointmentId == expected.appointmentId &&
        packageId == expected.packageId &&
        reversesEntryId == null &&
        metadataJson == null &&
        updatedAt == createdAt &&
        voidedAt == null
}

/** Checks whether this stored entry is the amount correction the command would produce for [target]. */
fun ClientLedgerEntry.matchesCorrectAmountCommand(
    command: CorrectLedgerAmountCommand,
    target: ClientLedgerEntry,
): Boolean {
    // Both the command and the stored entry must point at the same target before any expected
    // entry is built.
    if (command.targetEntryId != target.id || reversesEntryId != target.id) return false
    // occurredAt is fed this entry's createdAt, so a stored correction matches only when those two
    // timestamps are equal. The generated metadata is replaced with replayMetadataJson, so for
    // example a command with 5000 and 4500 matches only an entry holding those exact amounts.
    val expected = when (
        val result = ClientLedgerWriteRules.amountAdjustmentEntry(
            id = command.entryId,
            targetState = ClientLedgerTargetState(
                target,
                command.expectedEffectiveBalanceDeltaMinor,
                null,
            ),
            correctedAmountMinor = command.correctedAmountMinor,
            occurredAt = createdAt,
            createdAt = createdAt,
        )
    ) {
        is ClientLedgerWriteRuleResult.Success -> result.value.copy(metadataJson = command.replayMetadataJson())
        is ClientLedgerWriteRuleResult.Failure -> return false
    }
    return matchesGeneratedEntry(expected)
}

/** Checks whether this stored entry is the reversal the command would produce for [target]. */
fun ClientLedgerEntry.matchesReverseCommand(
    command: ReverseLedgerEntryCommand,
    target: ClientLedgerEntry,
): Boolean {
    if (command.targetEntryId != target.id || reversesEntryId != target.id) return false
    // Unlike a correction, the metadata from reversalEntry is kept as it is, so the stored
    // metadata must equal whatever the rules produce.
    val expected = when (
        val result = ClientLedgerWriteRules.reversalEntry(
            id = command.entryId,
            targetState = ClientLedgerTargetState(
                target,
                command.expectedEffectiveBalanceDeltaMinor,
                null,
            ),
            occurredAt = createdAt,
            note = command.note,
            createdAt = createdAt,
        )
    ) {
        is ClientLedgerWriteRuleResult.Success -> result.value
        is ClientLedgerWriteRuleResult.Failure -> return false
    }
    return matchesGeneratedEntry(expected)
}

/**
 * For example, 5000 and 4500 give
 * {"velvitixMutation":"ledgerAmountCorrectionV1","expectedEffectiveBalanceDeltaMinor":5000,"correctedAmountMinor":4500}.
 * Matching compares this exact string, so its text and key order must stay fixed.
 */
fun CorrectLedgerAmountCommand.replayMetadataJson(): String =
    """{"velvitixMutation":"ledgerAmountCorrectionV1","expectedEffectiveBalanceDeltaMinor":$expectedEffectiveBalanceDeltaMinor,"correctedAmountMinor":$correctedAmountMinor}"""

/**
 * Shared by both target-based checks. It also requires equal reversal links and metadata, and an
 * entry that has never been updated or voided.
 */
private fun ClientLedgerEntry.matchesGeneratedEntry(expected: ClientLedgerEntry): Boolean =
    id == expected.id &&
        clientId == expected.clientId &&
        kind == expected.kind &&
        balanceDeltaMinor == expected.balanceDeltaMinor &&
        currencyCode == expected.currencyCode &&
        occurredAt == expected.occurredAt &&
        title == expected.title &&
        note == expected.note &&
        appointmentId == expected.appointmentId &&
        packageId == expected.packageId &&
        reversesEntryId == expected.reversesEntryId &&
        metadataJson == expected.metadataJson &&
        createdAt == expected.createdAt &&
        updatedAt == createdAt &&
        voidedAt == null

/**
 * Gives the id only for an Appointment context; ClientPackage and None give null.
 */
val ClientLedgerPaymentContext.appointmentId: UUID?
    get() = (this as? ClientLedgerPaymentContext.Appointment)?.appointmentId

/**
 * Gives the id only for a ClientPackage context, and null otherwise.
 */
val ClientLedgerPaymentContext.packageId: UUID?
    get() = (this as? ClientLedgerPaymentContext.ClientPackage)?.packageId
