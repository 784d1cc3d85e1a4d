/*
 * Reasons that loading the appointment editor can fail.
 */
package app.velvitix.feature.appointments.ui

enum class AppointmentEditorLoadFailure {
    NOT_FOUND,
    ARCHIVED_CLIENT,
    NOT_EDITABLE,
    INVALID_STORED_DATA,
    DATABASE_READ,
    INVALID_TIME,
}
