package app.velvitix.feature.appointments.ui

import java.time.ZoneId

/**
 * Only apply must be implemented. An implementation that keeps the other two defaults accepts
 * every zone and every duration, with no check on durationMinutes.
 */
interface AppointmentPlannerSelectionCoordinator {
    fun apply(selection: AppointmentPlannerSelection): AppointmentPlannerApplyResult

    /**
     * Adopts a display time zone for the given editor session.
     * Returns whether it was accepted; accepts by default.
     */
    fun adoptDisplayZone(
        editorSession: AppointmentPlannerEditorSession,
        zoneId: ZoneId,
    ): Boolean = true

    /**
     * Applies a duration for the given editor session.
     * Returns whether it was accepted; accepts by default.
     */
    fun applyDuration(
        editorSession: AppointmentPlannerEditorSession,
        durationMinutes: Int,
    ): Boolean = true
}
