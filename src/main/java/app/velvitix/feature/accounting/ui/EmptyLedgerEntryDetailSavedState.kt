/*
 * A no-op saved state for ledger entry detail. restore returns null for any entry id, and save and
 * clear do nothing.
 */
package app.velvitix.feature.accounting.ui

import java.util.UUID

object EmptyLedgerEntryDetailSavedState : LedgerEntryDetailSavedState {
    override fun restore(routeEntryId: UUID): LedgerEntryDetailSavedSnapshot? = null

    override fun save(snapshot: LedgerEntryDetailSavedSnapshot) = Unit

    override fun clear() = Unit
}
