/*
 * Names why an appointment detail read failed, covering appointment, ledger and device-settings
 * data.
 */
package app.velvitix.feature.appointments.ui

enum class AppointmentDetailReadFailure {
    NOT_FOUND,
    INVALID_STORED_DATA,
    DATABASE_READ,
    LEDGER_INVALID_STORED_DATA,
    LEDGER_DATABASE_READ,
    DEVICE_SETTINGS_READ,
}
