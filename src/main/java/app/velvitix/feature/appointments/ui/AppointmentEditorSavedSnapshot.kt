/*
 * Groups the editor request, an optional id for an appointment being created, and the draft to
 * restore into one saved value.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.feature.appointments.data.AppointmentEditorRequest
import app.velvitix.feature.appointments.domain.AppointmentEditorRestoredDraft
import java.util.UUID

data class AppointmentEditorSavedSnapshot(
    val request: AppointmentEditorRequest,
    val createAppointmentId: UUID?,
    val restoredDraft: AppointmentEditorRestoredDraft,
)
