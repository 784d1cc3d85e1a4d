/*
 * Names the operation the appointment detail screen is running, with IDLE meaning none.
 */
package app.velvitix.feature.appointments.ui

enum class AppointmentDetailOperation {
    IDLE,
    CONFIRMING,
    COMPLETING,
    CANCELLING,
    REOPENING,
    SAVING_PACKAGE_PLAN,
    ENDING_SERIES,
    AWAITING_REFRESH,
    REFRESH_FAILED,
}
