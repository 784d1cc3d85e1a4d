/*
 * Click action for a ledger row: calling it passes the item's primary entry id to
 * onOpenLedgerEntry.
 */
package app.velvitix.feature.clients.ui

import app.velvitix.core.domain.ledger.ClientLedgerDisplayItem
import java.util.UUID

internal class LedgerRowOpenAction(
    private val onOpenLedgerEntry: (UUID) -> Unit,
    private val item: ClientLedgerDisplayItem,
) : () -> Unit {
    override fun invoke() {
        onOpenLedgerEntry(item.primaryEntry.id)
    }
}
