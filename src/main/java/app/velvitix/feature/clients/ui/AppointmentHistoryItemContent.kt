package app.velvitix.feature.clients.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import app.velvitix.feature.clients.domain.ClientAppointmentHistoryItem
import app.velvitix.feature.clients.domain.ClientDetailProjection

// One card per appointment in the client's history.
internal fun LazyListScope.appointmentHistoryItemContent(
    items: List<ClientAppointmentHistoryItem>,
    formatter: ClientDetailFormatter,
    projection: ClientDetailProjection,
    interactionsEnabled: Boolean,
    onOpenAppointment: (String) -> Unit,
) {
    // An empty list adds no rows. No key is passed, so each row is identified by its position in
    // the list. The same interactionsEnabled flag applies to every card.
    items(items) { item ->
        ClientDetailCard {
            ClientAppointmentCard(
                item = item,
                formatter = formatter,
                projection = projection,
                interactionsEnabled = interactionsEnabled,
                onOpenAppointment = onOpenAppointment,
            )
        }
    }
}
