/*
 * Names the two directions a client ledger adjustment moves.
 */
package app.velvitix.core.domain.ledger

enum class ClientLedgerAdjustmentDirection {
    INCREASE,
    DECREASE
}
