/*
 * Defines the action styles for appointment details, which only code in this file can use because
 * the enum is private.
 */
package app.velvitix.feature.appointments.ui

private enum class AppointmentDetailActionStyle {
    Primary,
    Secondary,
    Destructive,
}
