/*
 * A stateless singleton Compose pointer handler that runs inside the scope's pointer event loop
 * and marks each incoming change as consumed.
 */
package app.velvitix.feature.appointments.ui

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Swallows every pointer event so nothing underneath receives input.
internal object AppointmentRescheduleDestinationPointerHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // This loop never exits by itself. It ends only when the pointer input coroutine is
            // cancelled.
            while (true) {
                val event = awaitPointerEvent()
                event.changes.forEach { change -> change.consume() }
            }
        }
    }
}
