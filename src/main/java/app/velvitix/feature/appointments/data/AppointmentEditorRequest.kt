package app.velvitix.feature.appointments.data

import java.util.UUID

/** Request that selects what the appointment editor opens. */
sealed interface AppointmentEditorRequest {
    /**
     * Create mode starts from a client, and edit mode from an existing appointment.
     */
    data class CreateForClient(val clientId: UUID) : AppointmentEditorRequest
    data class Edit(val appointmentId: UUID) : AppointmentEditorRequest
}
