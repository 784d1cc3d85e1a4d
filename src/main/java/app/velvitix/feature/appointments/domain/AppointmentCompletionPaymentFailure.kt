/*
 * Reasons the payment breakdown calculation rejects its inputs.
 */
package app.velvitix.feature.appointments.domain

enum class AppointmentCompletionPaymentFailure {
    INVALID_PRICE,
    ARITHMETIC_OVERFLOW,
}
