/*
 * Lists the reasons a package write-off completion can fail, covering lookup, ownership, validity,
 * usage linking, units and overflow.
 */
package app.velvitix.feature.appointments.domain

enum class AppointmentCompletionPackageFailure {
    PLANNED_PACKAGE_REQUIRED,
    PACKAGE_NOT_FOUND,
    DIFFERENT_CLIENT,
    PACKAGE_UNAVAILABLE,
    INVALID_VALIDITY_RANGE,
    OUTSIDE_VALIDITY,
    INCONSISTENT_USAGE_SCOPE,
    MULTIPLE_APPOINTMENT_USAGES,
    LINKED_USAGE_DIFFERENT_PACKAGE,
    LINKED_USAGE_NOT_REUSABLE,
    INSUFFICIENT_UNITS,
    ARITHMETIC_OVERFLOW,
}
