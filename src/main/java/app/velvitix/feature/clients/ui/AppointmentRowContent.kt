/*
 * Draws one appointment history entry as an object that can stand in for a ColumnScope content
 * lambda. It passes the item, formatter, interactions flag and the projection's evaluatedAt to
 * ClientDetailAppointmentRow, along with a click action that reports the appointment id.
 */
package app.velvitix.feature.clients.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.velvitix.feature.clients.domain.ClientAppointmentHistoryItem
import app.velvitix.feature.clients.domain.ClientDetailProjection
import java.util.UUID

internal class AppointmentRowContent(
    private val item: ClientAppointmentHistoryItem,
    private val formatter: ClientDetailFormatter,
    private val projection: ClientDetailProjection,
    private val interactionsEnabled: Boolean,
    private val onOpenAppointment: (UUID) -> Unit,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(clientDetailCard: ColumnScope) {
        ClientDetailAppointmentRow(
            item = item,
            formatter = formatter,
            evaluatedAt = projection.evaluatedAt,
            interactionsEnabled = interactionsEnabled,
            onOpenAppointment = remember(onOpenAppointment, item) {
                // Kept across recompositions while onOpenAppointment and item stay equal, so the
                // row gets the same action instance; a new one is built only when either key
                // changes.
                AppointmentRowOpenAction(onOpenAppointment, item)
            },
        )
    }
}
