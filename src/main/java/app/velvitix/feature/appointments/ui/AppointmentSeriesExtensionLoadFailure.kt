/*
 * Names three distinct load failure outcomes as plain enum constants without attached data.
 */
package app.velvitix.feature.appointments.ui

enum class AppointmentSeriesExtensionLoadFailure {
    NOT_FOUND,
    NOT_AVAILABLE,
    READ_FAILED,
}
