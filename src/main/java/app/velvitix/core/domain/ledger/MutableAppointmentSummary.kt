/*
 * Collects an appointment's charge flag and checked amount; toImmutable snapshots them, overflow
 * flag included, into AppointmentPaymentSummary.
 */
package app.velvitix.core.domain.ledger

internal class MutableAppointmentSummary {
    var hasCharge: Boolean = false
    val amount = CheckedLedgerAmount()

    fun toImmutable(): AppointmentPaymentSummary =
        AppointmentPaymentSummary(
            hasCharge,
            amount.currentAmountMinor,
            amount.hasArithmeticOverflow
        )
}
