/*
 * Lists the reasons why loading an appointment for rescheduling can fail.
 */
package app.velvitix.feature.appointments.ui

enum class AppointmentRescheduleLoadFailure {
    NOT_FOUND,
    NOT_EDITABLE,
    READ_FAILED,
}
