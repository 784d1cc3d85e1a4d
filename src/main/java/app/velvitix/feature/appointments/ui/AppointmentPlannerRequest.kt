/*
 * Describes one planner run: the editor session, the proposed start and duration, and a fallback
 * time zone.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.core.domain.DomainValueLimits
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

data class AppointmentPlannerRequest(
    val editorSession: AppointmentPlannerEditorSession,
    val startsAt: Instant,
    val durationMinutes: Int,
    val fallbackZoneId: ZoneId,
) {
    /**
     * This is null for a Create session and the edited appointment's own id for an Edit session.
     */
    val excludingAppointmentId: UUID?
        get() = when (val session = editorSession) {
            is AppointmentPlannerEditorSession.Create -> null
            is AppointmentPlannerEditorSession.Edit -> session.appointmentId
        }

    /**
     * Only the duration is checked against the domain limits; the start and zone are not checked
     * here.
     */
    fun isValid(): Boolean = DomainValueLimits.isValidDurationMinutes(durationMinutes)
}
