/*
 * Wraps a correction or reversal command behind one interface that exposes the entry being written
 * and the entry it targets. Each kind checks whether a stored ledger entry and its target match
 * its command by delegating to its own domain matching extension.
 */
package app.velvitix.feature.accounting.ui

import app.velvitix.core.domain.model.ClientLedgerEntry
import app.velvitix.feature.accounting.domain.CorrectLedgerAmountCommand
import app.velvitix.feature.accounting.domain.ReverseLedgerEntryCommand
import app.velvitix.feature.accounting.domain.matchesCorrectAmountCommand
import app.velvitix.feature.accounting.domain.matchesReverseCommand
import java.util.UUID

internal sealed interface LedgerMutationIntent {
    val entryId: UUID
    val targetEntryId: UUID

    /**
     * Takes the stored entry first and its target second, in the order the matching extensions
     * expect.
     */
    fun matches(stored: ClientLedgerEntry, target: ClientLedgerEntry): Boolean

    data class Correction(val command: CorrectLedgerAmountCommand) : LedgerMutationIntent {
        override val entryId: UUID = command.entryId
        override val targetEntryId: UUID = command.targetEntryId
        override fun matches(stored: ClientLedgerEntry, target: ClientLedgerEntry): Boolean = stored.matchesCorrectAmountCommand(command, target)
    }

    data class Reversal(val command: ReverseLedgerEntryCommand) : LedgerMutationIntent {
        override val entryId: UUID = command.entryId
        override val targetEntryId: UUID = command.targetEntryId
        override fun matches(stored: ClientLedgerEntry, target: ClientLedgerEntry): Boolean = stored.matchesReverseCommand(command, target)
    }
}
