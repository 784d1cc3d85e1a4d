/*
 * Tracks loading of a client ledger index and what each state can still show. Refreshing and
 * Failed keep the earlier index, so indexOrNull stays usable. Ledger actions are enabled only in
 * Ready.
 */
package app.velvitix.app.environment

import app.velvitix.core.data.repository.ClientLedgerIndexFailure
import app.velvitix.core.domain.ledger.ClientLedgerIndex

sealed interface ClientLedgerIndexState {
    val indexOrNull: ClientLedgerIndex?
    val ledgerActionsEnabled: Boolean get() = this is Ready

    data object Loading : ClientLedgerIndexState {
        override val indexOrNull: ClientLedgerIndex? = null
    }

    data class Ready(val index: ClientLedgerIndex) : ClientLedgerIndexState {
        override val indexOrNull: ClientLedgerIndex? = index
    }

    /**
     * Shows the previous index while reloading, but ledgerActionsEnabled is false here.
     */
    data class Refreshing(val previous: ClientLedgerIndex) : ClientLedgerIndexState {
        override val indexOrNull: ClientLedgerIndex? = previous
    }

    /**
     * previous is null when no index had loaded before the failure.
     */
    data class Failed(
        val failure: ClientLedgerIndexFailure,
        val previous: ClientLedgerIndex?
    ) : ClientLedgerIndexState {
        override val indexOrNull: ClientLedgerIndex? = previous
    }
}
