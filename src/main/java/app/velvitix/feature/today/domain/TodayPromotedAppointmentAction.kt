/*
 * Actions that can be offered on a promoted appointment.
 */
package app.velvitix.feature.today.domain

enum class TodayPromotedAppointmentAction {
    COMPLETE,
    ADD_PAYMENT,
}
