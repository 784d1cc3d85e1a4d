/*
 * Holds the ledger entry detail screen state: loading or failed for a route entry id, ready with
 * projected content, or inactive. Ready derives its action gates from read freshness, an idle
 * operation and the entry's own action flags.
 */
package app.velvitix.feature.accounting.ui

import app.velvitix.core.domain.model.ClientLedgerEntryKind
import app.velvitix.feature.accounting.domain.ClientAccountingProjection
import app.velvitix.feature.accounting.domain.LedgerEntryDetail
import java.time.ZoneId
import java.util.UUID

sealed interface LedgerEntryDetailUiState {
    data class Loading(
        val routeEntryId: UUID
    ) : LedgerEntryDetailUiState

    data class LoadFailed(
        val routeEntryId: UUID,
        val failure: LedgerEntryDetailLoadFailure
    ) : LedgerEntryDetailUiState

    data class Ready(
        val content: ClientAccountingProjection,
        val zoneId: ZoneId,
        val isReadFresh: Boolean,
        val operation: LedgerEntryDetailOperation = LedgerEntryDetailOperation.Idle,
        val overlay: LedgerEntryDetailOverlay = LedgerEntryDetailOverlay.None,
        val validation: LedgerEntryDetailValidation? = null
    ) : LedgerEntryDetailUiState {
        /**
         * Throws when the projection has no ledger entry detail, and so do the gates below that
         * read it.
         */
        val detail: LedgerEntryDetail get() = requireNotNull(content.ledgerEntryDetail)
        /**
         * A stale read or any non-Idle operation turns off every gate built on this one.
         */
        val acceptsActions: Boolean get() = isReadFresh && operation == LedgerEntryDetailOperation.Idle
        val acceptsCorrectionInput: Boolean get() = acceptsActions && overlay is LedgerEntryDetailOverlay.CorrectionEditor
        val canCorrectAmount: Boolean get() = acceptsActions && detail.actions.canCorrectAmount
        val canReverse: Boolean get() = acceptsActions && detail.actions.canReverse
        /**
         * True only for appointment and package charges, whatever the freshness or operation
         * state.
         */
        val correctionAllowsZero: Boolean get() = detail.item.primaryEntry.kind == ClientLedgerEntryKind.APPOINTMENT_CHARGE || detail.item.primaryEntry.kind == ClientLedgerEntryKind.PACKAGE_CHARGE
    }

    data object Inactive : LedgerEntryDetailUiState
}
