/*
 * Pairs an editor session with a chosen start instant, duration in minutes and zone.
 */
package app.velvitix.feature.appointments.ui

import java.time.Instant
import java.time.ZoneId

data class AppointmentPlannerSelection(
    val editorSession: AppointmentPlannerEditorSession,
    val startsAt: Instant,
    val durationMinutes: Int,
    val zoneId: ZoneId,
)
