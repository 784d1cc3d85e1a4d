/*
 * Names the validation failures a completion draft can carry: a missing amount, an invalid amount
 * or no package chosen.
 */
package app.velvitix.feature.appointments.ui

enum class AppointmentCompletionValidation {
    AMOUNT_REQUIRED,
    INVALID_AMOUNT,
    PACKAGE_REQUIRED,
}
