/*
 * Failure categories for appointment detail mutations, with no data or behavior attached.
 */
package app.velvitix.feature.appointments.ui

enum class AppointmentDetailMutationFailure {
    APPOINTMENT_CHANGED,
    STATUS_SAVE_FAILED,
    PACKAGE_SAVE_FAILED,
    SERIES_ACTION_FAILED,
    INVALID_PACKAGE,
    INVALID_STORED_DATA,
}
