/*
 * Holds an appointment with its outstanding amount in minor units and whether it can be paid.
 */
package app.velvitix.feature.accounting.domain

import app.velvitix.core.domain.model.Appointment

data class FixedAppointmentPaymentContext(
    val appointment: Appointment,
    val outstandingAmountMinor: Long,
    val isPaymentEligible: Boolean = true,
) {
    init {
        // Zero passes, but a negative amount throws IllegalArgumentException.
        require(outstandingAmountMinor >= 0L)
    }
}
