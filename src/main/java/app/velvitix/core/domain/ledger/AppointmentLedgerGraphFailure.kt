/*
 * Reasons an inspection fails: contradictory entry history or an overflowing sum.
 */
package app.velvitix.core.domain.ledger

enum class AppointmentLedgerGraphFailure {
    INCONSISTENT_HISTORY,
    ARITHMETIC_OVERFLOW,
}
