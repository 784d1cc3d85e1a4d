/*
 * Splits load failures into permanent ones (missing, archived client, not editable) and ones where
 * loading again may succeed, such as database read errors.
 */
package app.velvitix.feature.appointments.ui

internal fun AppointmentEditorLoadFailure.isRetryable(): Boolean =
    when (this) {
        AppointmentEditorLoadFailure.NOT_FOUND,
        AppointmentEditorLoadFailure.ARCHIVED_CLIENT,
        AppointmentEditorLoadFailure.NOT_EDITABLE -> false
        AppointmentEditorLoadFailure.INVALID_STORED_DATA,
        AppointmentEditorLoadFailure.DATABASE_READ,
        AppointmentEditorLoadFailure.INVALID_TIME -> true
    }
