/*
 * Outcome of applying a planner choice: close, stay open, or rejected.
 */
package app.velvitix.feature.appointments.ui

enum class AppointmentPlannerApplyResult {
    ACCEPTED_CLOSE,
    HANDLED_KEEP_OPEN,
    REJECTED
}
