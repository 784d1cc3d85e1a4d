/*
 * Saves, restores by route entry id and clears the detail screen's snapshot.
 */
package app.velvitix.feature.accounting.ui

import java.util.UUID

interface LedgerEntryDetailSavedState {
    fun restore(routeEntryId: UUID): LedgerEntryDetailSavedSnapshot?

    fun save(snapshot: LedgerEntryDetailSavedSnapshot)

    fun clear()
}
