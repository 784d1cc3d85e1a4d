/*
 * Lists the ledger entry kinds, each with a fixed string form; fromRawValue turns that string back
 * into a kind and returns null when no kind matches.
 */
package app.velvitix.core.domain.model

enum class ClientLedgerEntryKind(val rawValue: String) {
    PAYMENT("payment"),
    APPOINTMENT_CHARGE("appointmentCharge"),
    PACKAGE_CHARGE("packageCharge"),
    MANUAL_ADJUSTMENT("manualAdjustment"),
    APPOINTMENT_REOPENED("appointmentReopened"),
    PAYMENT_ADJUSTMENT("paymentAdjustment"),
    CHARGE_ADJUSTMENT("chargeAdjustment"),
    PAYMENT_REVERSAL("paymentReversal"),
    CHARGE_REVERSAL("chargeReversal"),
    MIGRATION_NOTE("migrationNote");

    companion object {
        /**
         * The lookup map is built once from entries. Matching is exact, so "payment" gives PAYMENT
         * and "Payment" gives null.
         */
        private val valuesByRawValue = entries.associateBy(ClientLedgerEntryKind::rawValue)

        fun fromRawValue(rawValue: String): ClientLedgerEntryKind? = valuesByRawValue[rawValue]
    }
}
