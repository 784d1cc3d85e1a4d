/*
 * Lists the checks that package validation can fail; validate returns the first one that fails.
 */
package app.velvitix.feature.appointments.domain

enum class AppointmentPackageValidationError {
    NOT_FOUND,
    DIFFERENT_CLIENT,
    UNAVAILABLE,
    OUTSIDE_VALIDITY,
    INSUFFICIENT_UNITS,
    LINKED_USAGE_REQUIRES_SAME_PACKAGE,
    INCONSISTENT_USAGE,
}
