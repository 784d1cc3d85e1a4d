/*
 * Adds the client's ledger history to a lazy list, and each entry's row looks up its linked
 * appointment and package title in the projection's maps.
 */
package app.velvitix.feature.clients.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember
import java.util.UUID
import app.velvitix.core.domain.ledger.ClientLedgerDisplayItem
import app.velvitix.feature.clients.domain.ClientDetailProjection

// One card per ledger entry in the client's history.
internal fun LazyListScope.ledgerHistoryItemContent(
    items: List<ClientLedgerDisplayItem>,
    projection: ClientDetailProjection,
    formatter: ClientDetailFormatter,
    interactionsEnabled: Boolean,
    onOpenLedgerEntry: (UUID) -> Unit,
) {
    items(items) { item ->
        ClientDetailCard {
            // appointment and packageTitle are null when the primary entry lacks that id or the
            // projection map has no match for it. The click action is remembered per callback and
            // item.
            ClientDetailLedgerRow(
                item = item,
                appointment = item.primaryEntry.appointmentId?.let(projection.appointmentsById::get),
                packageTitle = item.primaryEntry.packageId?.let(projection.packageTitlesById::get),
                formatter = formatter,
                enabled = interactionsEnabled,
                onClick = remember(onOpenLedgerEntry, item) { LedgerRowOpenAction(onOpenLedgerEntry, item) },
            )
        }
    }
}
