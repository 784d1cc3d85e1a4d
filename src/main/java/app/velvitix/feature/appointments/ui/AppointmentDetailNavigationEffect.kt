/*
 * Defines the one-off navigation requests the appointment detail screen can raise, and each
 * carries the id of the appointment it came from.
 */
package app.velvitix.feature.appointments.ui

import androidx.compose.runtime.Immutable
import java.util.UUID

sealed interface AppointmentDetailNavigationEffect {

    /**
     * Only the repeat request also names a client, while the other three carry the appointment id
     * alone.
     */
    @Immutable
    data class EditAppointment(val appointmentId: UUID) : AppointmentDetailNavigationEffect

    /**
     * Requests repeating the opened booking for the given client.
     */
    @Immutable
    data class RepeatAppointment(
        val appointmentId: UUID,
        val clientId: UUID,
    ) : AppointmentDetailNavigationEffect

    @Immutable
    data class ExtendSeries(val appointmentId: UUID) : AppointmentDetailNavigationEffect

    @Immutable
    data class Dismiss(val appointmentId: UUID) : AppointmentDetailNavigationEffect
}
