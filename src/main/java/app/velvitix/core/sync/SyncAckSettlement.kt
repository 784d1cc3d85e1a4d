/*
 * Closed set of acknowledgement-settlement outcomes: a catch-up ticket, or the store being
 * unavailable.
 */
package app.velvitix.core.sync

sealed interface SyncAckSettlement {
    data class CatchUpRequired(
        val ticket: SyncCatchUpTicket,
    ) : SyncAckSettlement

    data object StoreUnavailable : SyncAckSettlement
}
