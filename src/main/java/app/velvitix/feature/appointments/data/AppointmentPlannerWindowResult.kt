/*
 * Result of loading a planner window: Ready holds the window, and Failure holds nothing.
 */
package app.velvitix.feature.appointments.data

sealed interface AppointmentPlannerWindowResult {
    data class Ready(
        val window: AppointmentPlannerWindow,
        ) : AppointmentPlannerWindowResult
    data object Failure : AppointmentPlannerWindowResult
}
