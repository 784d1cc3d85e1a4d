/*
 * Tells a caller whether a ledger entry was newly written or replayed.
 */
package app.velvitix.feature.accounting.data

enum class ClientLedgerMutationOutcome {
    APPENDED,
    ALREADY_COMMITTED,
}
