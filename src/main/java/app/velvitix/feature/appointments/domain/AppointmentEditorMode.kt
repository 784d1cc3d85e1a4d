/*
 * Distinguishes editing a stored appointment from creating one for a client; both implementations
 * carry an appointment id and a non-null client id.
 */
package app.velvitix.feature.appointments.domain

import java.util.UUID

sealed interface AppointmentEditorMode {
    val appointmentId: UUID
    val clientId: UUID?

    data class Edit(
        override val appointmentId: UUID,
        override val clientId: UUID,
    ) : AppointmentEditorMode

    data class CreateForClient(
        override val clientId: UUID,
        override val appointmentId: UUID,
    ) : AppointmentEditorMode
}
