/*
 * Carries a client change for an appointment being created, from its source client to a chosen
 * target, and builds create-for-client editor requests for either client from the stored ids.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.feature.appointments.data.AppointmentEditorRequest
import java.util.UUID

data class AppointmentEditorClientChangeHandoff(
    val changeId: UUID,
    val sourceClientId: UUID,
    val targetClientId: UUID,
    val createAppointmentId: UUID
) {
    val sourceRequest: AppointmentEditorRequest.CreateForClient
        get() = AppointmentEditorRequest.CreateForClient(sourceClientId)

    val targetRequest: AppointmentEditorRequest.CreateForClient
        get() = AppointmentEditorRequest.CreateForClient(targetClientId)

    /**
     * Drops the target, giving back the request that handoffTo turned into this handoff.
     */
    val request: AppointmentEditorClientChangeRequest
        get() = AppointmentEditorClientChangeRequest(
            changeId = changeId,
            sourceClientId = sourceClientId,
            createAppointmentId = createAppointmentId
        )
}
