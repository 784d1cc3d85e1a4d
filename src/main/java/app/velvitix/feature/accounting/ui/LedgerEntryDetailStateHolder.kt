package app.velvitix.feature.accounting.ui

import app.velvitix.feature.accounting.domain.CorrectLedgerAmountCommand
import app.velvitix.feature.accounting.domain.ReverseLedgerEntryCommand

// Rebuilds the pending mutation from a saved snapshot; null when no write was attempted or data is incomplete.
private fun LedgerEntryDetailSavedSnapshot.toIntentOrNull(): LedgerMutationIntent? {
    if (!hasAttemptedWrite) {
        return null
    }
    // A missing operationEntryId also yields null, even after a write was attempted.
    val operationEntryId = operationEntryId ?: return null
    return when (action) {
        // A correction saved without an amount yields null rather than a partial command.
        LedgerEntrySavedAction.CORRECTION -> correctedAmountMinor?.let { correctedAmountMinor ->
            LedgerMutationIntent.Correction(
                CorrectLedgerAmountCommand(
                    operationEntryId,
                    targetEntryId,
                    expectedEffectiveBalanceDeltaMinor,
                    correctedAmountMinor,
                ),
            )
        }
        // A reversal takes no amount, so correctedAmountMinor is ignored here.
        LedgerEntrySavedAction.REVERSAL -> LedgerMutationIntent.Reversal(
            ReverseLedgerEntryCommand(
                operationEntryId,
                targetEntryId,
                expectedEffectiveBalanceDeltaMinor,
            ),
        )
    }
}

private fun ClientAccountingReadFailure.toLedgerLoadFailure(): LedgerEntryDetailLoadFailure {
    // This when is exhaustive, so a new ClientAccountingReadFailure value will not compile until
    // it is mapped.
    return when (this) {
        ClientAccountingReadFailure.INVALID_STORED_DATA -> LedgerEntryDetailLoadFailure.INVALID_STORED_DATA
        ClientAccountingReadFailure.DATABASE_READ -> LedgerEntryDetailLoadFailure.DATABASE_READ
        // Both ledger failures collapse into LEDGER_READ, so the screen cannot tell stored-data
        // errors from database errors.
        ClientAccountingReadFailure.LEDGER_INVALID_STORED_DATA,
        ClientAccountingReadFailure.LEDGER_DATABASE_READ,
        -> LedgerEntryDetailLoadFailure.LEDGER_READ
        ClientAccountingReadFailure.DEVICE_SETTINGS_READ -> LedgerEntryDetailLoadFailure.DEVICE_SETTINGS_READ
    }
}
