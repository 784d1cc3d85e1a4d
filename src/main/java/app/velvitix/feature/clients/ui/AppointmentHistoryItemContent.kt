/*
 * Adds the client's appointment history to a lazy list, putting each item's row inside a
 * ClientDetailCard whose click opens that appointment.
 */
package app.velvitix.feature.clients.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember
import java.util.UUID
import app.velvitix.feature.clients.domain.ClientAppointmentHistoryItem
import app.velvitix.feature.clients.domain.ClientDetailProjection

// One card per appointment in the client's history.
internal fun LazyListScope.appointmentHistoryItemContent(
    items: List<ClientAppointmentHistoryItem>,
    formatter: ClientDetailFormatter,
    projection: ClientDetailProjection,
    interactionsEnabled: Boolean,
    onOpenAppointment: (UUID) -> Unit,
) {
    items(items) { item ->
        ClientDetailCard {
            // Every row takes the same projection.evaluatedAt as its reference time. The click
            // action is remembered per callback and item, so recomposition reuses it until either
            // one changes.
            ClientDetailAppointmentRow(
                item = item,
                formatter = formatter,
                evaluatedAt = projection.evaluatedAt,
                enabled = interactionsEnabled,
                onClick = remember(onOpenAppointment, item) { AppointmentRowOpenAction(onOpenAppointment, item) },
            )
        }
    }
}
