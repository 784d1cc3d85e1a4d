/*
 * Separates failed creates, saves and scheduling checks, single or series.
 */
package app.velvitix.feature.appointments.ui

enum class AppointmentEditorSaveFailure {
    CREATE_FAILED,
    CREATE_SERIES_FAILED,
    SAVE_FAILED,
    SAVE_SERIES_FAILED,
    SCHEDULING_CHECK_FAILED,
}
