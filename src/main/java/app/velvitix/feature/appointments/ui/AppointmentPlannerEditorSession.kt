/*
 * Carries the appointment and client ids of an open editor; Create and Edit hold identical fields,
 * so only the subtype tells them apart.
 */
package app.velvitix.feature.appointments.ui

import java.util.UUID

sealed interface AppointmentPlannerEditorSession {
    val appointmentId: UUID
    val clientId: UUID

    data class Create(
        override val appointmentId: UUID,
        override val clientId: UUID,
    ) : AppointmentPlannerEditorSession

    data class Edit(
        override val appointmentId: UUID,
        override val clientId: UUID,
    ) : AppointmentPlannerEditorSession
}
