/*
 * Lists the two reasons a planner selection can fail.
 */
package app.velvitix.feature.appointments.ui

enum class AppointmentPlannerSelectionFailure {
    INVALID_TIME,
    EDITOR_SESSION_CHANGED,
}
