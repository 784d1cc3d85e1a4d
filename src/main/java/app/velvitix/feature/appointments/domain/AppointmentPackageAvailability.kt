/*
 * Lists whether a package option can be chosen for an appointment.
 */
package app.velvitix.feature.appointments.domain

enum class AppointmentPackageAvailability {
    AVAILABLE,
    INITIAL_SELECTION_UNAVAILABLE,
}
