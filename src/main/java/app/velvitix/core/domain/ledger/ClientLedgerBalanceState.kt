/*
 * The three states a client's signed ledger balance maps to.
 */
package app.velvitix.core.domain.ledger

enum class ClientLedgerBalanceState {
    PREPAYMENT,
    SETTLED,
    DEBT
}
