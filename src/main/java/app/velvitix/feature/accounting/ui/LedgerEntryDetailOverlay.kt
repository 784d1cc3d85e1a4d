/*
 * Lists the overlays the ledger entry detail screen can show over an entry; only the correction
 * editor and the failure variant carry data.
 */
package app.velvitix.feature.accounting.ui

sealed interface LedgerEntryDetailOverlay {
    data object None : LedgerEntryDetailOverlay
    data class CorrectionEditor(val amountText: String) : LedgerEntryDetailOverlay
    data object ReversalConfirmation : LedgerEntryDetailOverlay
    data class MutationFailure(
        val failure: LedgerEntryMutationFailure,
    ) : LedgerEntryDetailOverlay
}
