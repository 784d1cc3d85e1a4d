/*
 * Ledger index loading is still building, ready with an index, or failed with its reason.
 */
package app.velvitix.core.data.repository

import app.velvitix.core.domain.ledger.ClientLedgerIndex

sealed interface ClientLedgerIndexLoad {
    data object Building : ClientLedgerIndexLoad

    data class Ready(
        val index: ClientLedgerIndex,
    ) : ClientLedgerIndexLoad

    data class Failed(
        val failure: ClientLedgerIndexFailure,
    ) : ClientLedgerIndexLoad
}
