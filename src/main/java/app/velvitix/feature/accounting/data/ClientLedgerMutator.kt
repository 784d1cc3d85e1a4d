/*
 * Declares the write side of a client ledger, with four suspending mutations (payment, reversal,
 * amount correction, manual adjustment), each driven by its own command type. All four share one
 * result shape, so callers handle outcomes the same way whichever mutation ran.
 */
package app.velvitix.feature.accounting.data

import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.feature.accounting.domain.CorrectLedgerAmountCommand
import app.velvitix.feature.accounting.domain.ManualAdjustmentCommand
import app.velvitix.feature.accounting.domain.RecordPaymentCommand
import app.velvitix.feature.accounting.domain.ReverseLedgerEntryCommand
import java.util.UUID

/**
 * Each mutation returns either a commit or a rejection inside a VelvitixTransactionResult.
 * newEntryId hands out the ids that new ledger entries will use.
 */
interface ClientLedgerMutator {
    /**
     * Not suspending, unlike the mutations, so it can be called outside a coroutine.
     */
    fun newEntryId(): UUID

    suspend fun recordPayment(
        command: RecordPaymentCommand,
    ): VelvitixTransactionResult<ClientLedgerMutationCommit, ClientLedgerMutationRejection>

    suspend fun reverse(
        command: ReverseLedgerEntryCommand,
    ): VelvitixTransactionResult<ClientLedgerMutationCommit, ClientLedgerMutationRejection>

    suspend fun correctAmount(
        command: CorrectLedgerAmountCommand,
    ): VelvitixTransactionResult<ClientLedgerMutationCommit, ClientLedgerMutationRejection>

    suspend fun recordManualAdjustment(
        command: ManualAdjustmentCommand,
    ): VelvitixTransactionResult<ClientLedgerMutationCommit, ClientLedgerMutationRejection>
}
