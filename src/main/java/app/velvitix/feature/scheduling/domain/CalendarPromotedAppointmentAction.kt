/*
 * Enumerates the appointment actions a calendar can promote: complete or add payment.
 */
package app.velvitix.feature.scheduling.domain

enum class CalendarPromotedAppointmentAction {
    COMPLETE,
    ADD_PAYMENT
}
