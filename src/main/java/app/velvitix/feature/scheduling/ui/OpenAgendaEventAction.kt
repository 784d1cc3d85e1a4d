/*
 * Click action for an agenda item; invoking it casts the item to an event item and passes that
 * item's id to onOpenEvent.
 */
package app.velvitix.feature.scheduling.ui

import app.velvitix.feature.scheduling.domain.CalendarAgendaItemProjection
import java.util.UUID

internal class OpenAgendaEventAction(
    private val onOpenEvent: (UUID) -> Unit,
    private val item: CalendarAgendaItemProjection,
) : () -> Unit {
    override fun invoke() {
        onOpenEvent((item as CalendarAgendaItemProjection.EventItem).id)
    }
}
