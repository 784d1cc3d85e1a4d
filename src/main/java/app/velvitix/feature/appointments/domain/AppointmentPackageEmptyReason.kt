/*
 * Lists why the package choice for an appointment may be empty.
 */
package app.velvitix.feature.appointments.domain

enum class AppointmentPackageEmptyReason {
    NO_AVAILABLE_PACKAGES,
    INITIAL_SELECTION_UNAVAILABLE,
}
