/*
 * Draws one ledger entry as an object that can stand in for a ColumnScope content lambda. The
 * primary entry's links to an appointment and a package are looked up in the projection before
 * ClientDetailLedgerRow is called, and a click reports the primary entry's id.
 */
package app.velvitix.feature.clients.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.velvitix.core.domain.ledger.ClientLedgerDisplayItem
import app.velvitix.feature.clients.domain.ClientDetailProjection
import java.util.UUID

internal class LedgerRowContent(
    private val item: ClientLedgerDisplayItem,
    private val projection: ClientDetailProjection,
    private val formatter: ClientDetailFormatter,
    private val interactionsEnabled: Boolean,
    private val onOpenLedgerEntry: (UUID) -> Unit,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(clientDetailCard: ColumnScope) {
        ClientDetailLedgerRow(
            item = item,
            linkedAppointment = item.primaryEntry.appointmentId?.let(projection.appointmentsById::get),
            linkedPackageTitle = item.primaryEntry.packageId?.let(projection.packageTitlesById::get),
            formatter = formatter,
            interactionsEnabled = interactionsEnabled,
            onOpenLedgerEntry = remember(onOpenLedgerEntry, item) {
                // Reused while onOpenLedgerEntry and item stay equal, so recomposition keeps the
                // same action instance.
                LedgerRowOpenAction(onOpenLedgerEntry, item)
            },
        )
    }
}
