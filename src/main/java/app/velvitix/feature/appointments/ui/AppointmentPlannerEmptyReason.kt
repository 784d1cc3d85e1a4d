/*
 * Enumerates five empty-state reasons, each with its own ordinal.
 */
package app.velvitix.feature.appointments.ui

enum class AppointmentPlannerEmptyReason {
    UNCONFIGURED,
    DAY_OFF,
    FINISHED,
    FULLY_BOOKED,
    INSUFFICIENT_DURATION,
}
