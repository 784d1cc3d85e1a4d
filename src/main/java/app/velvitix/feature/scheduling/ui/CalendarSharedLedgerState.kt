/*
 * Models the shared ledger's loading lifecycle, with each state exposing whichever index it still
 * holds; only Ready enables actions.
 */
package app.velvitix.feature.scheduling.ui

import app.velvitix.core.domain.ledger.ClientLedgerIndex

sealed interface CalendarSharedLedgerState {
    /**
     * Null while Loading, and also in Failed when there is no earlier index.
     */
    val indexOrNull: ClientLedgerIndex?

    val actionsEnabled: Boolean
        get() = this is Ready

    data object Loading : CalendarSharedLedgerState {
        override val indexOrNull: ClientLedgerIndex? = null
    }

    data class Ready(
        val index: ClientLedgerIndex,
    ) : CalendarSharedLedgerState {
        override val indexOrNull: ClientLedgerIndex? = index
    }

    /**
     * Keeps the prior index visible while a reload runs, even though actions stay disabled.
     */
    data class Refreshing(
        val previous: ClientLedgerIndex,
    ) : CalendarSharedLedgerState {
        override val indexOrNull: ClientLedgerIndex? = previous
    }

    data class Failed(
        val previous: ClientLedgerIndex?,
    ) : CalendarSharedLedgerState {
        override val indexOrNull: ClientLedgerIndex? = previous
    }
}
