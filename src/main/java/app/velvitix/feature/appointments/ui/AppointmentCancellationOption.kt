/*
 * Lists the three ways cancelling an appointment can handle a package write-off.
 */
package app.velvitix.feature.appointments.ui

enum class AppointmentCancellationOption {
    WITHOUT_PACKAGE_WRITE_OFF,
    RETURN_PACKAGE_UNIT,
    KEEP_PACKAGE_WRITE_OFF,
}
