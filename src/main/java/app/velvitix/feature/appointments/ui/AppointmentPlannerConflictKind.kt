/*
 * Kinds of planner conflict: another appointment, a calendar block, or time outside the schedule.
 */
package app.velvitix.feature.appointments.ui

enum class AppointmentPlannerConflictKind {
    APPOINTMENT,
    CALENDAR_BLOCK,
    OUTSIDE_SCHEDULE
}
