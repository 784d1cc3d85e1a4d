/*
 * Highlight kinds for an appointment: needs action, current or next.
 */
package app.velvitix.feature.today.ui

enum class TodayAppointmentMarker {
    NEEDS_ACTION,
    CURRENT,
    NEXT,
}
