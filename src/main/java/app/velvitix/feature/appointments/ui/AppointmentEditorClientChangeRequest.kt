/*
 * Holds the change id, source client and created-appointment id of a client change before a target
 * is known; handoffTo copies all three and adds the target.
 */
package app.velvitix.feature.appointments.ui

import java.util.UUID

data class AppointmentEditorClientChangeRequest(
    val changeId: UUID,
    val sourceClientId: UUID,
    val createAppointmentId: UUID
) {
    fun handoffTo(targetClientId: UUID): AppointmentEditorClientChangeHandoff =
        AppointmentEditorClientChangeHandoff(
            changeId = changeId,
            sourceClientId = sourceClientId,
            targetClientId = targetClientId,
            createAppointmentId = createAppointmentId
        )
}
