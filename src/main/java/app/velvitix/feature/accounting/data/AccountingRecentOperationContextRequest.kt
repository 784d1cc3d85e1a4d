/*
 * Builds a bounded request of client, appointment and package ids taken from the primary ledger
 * entries of recent accounting operations. The from function keeps only ledger operations, takes
 * each one's primary entry and collects ids for each kind. The init block then rejects lists that
 * are oversized or fail the order check.
 */
package app.velvitix.feature.accounting.data

import app.velvitix.core.domain.model.ClientLedgerEntry
import app.velvitix.feature.accounting.domain.AccountingOperationItem
import java.util.UUID

/** Запрос получателей последних операций. */
data class AccountingRecentOperationContextRequest(
    val clientIds: List<UUID>,
    val appointmentIds: List<UUID>,
    val packageIds: List<UUID>,
) {
    val isEmpty: Boolean
        get() = clientIds.isEmpty() && appointmentIds.isEmpty() && packageIds.isEmpty()

    init {
        require(value = clientIds.isStableUniqueOrder())
        require(value = appointmentIds.isStableUniqueOrder())
        require(value = packageIds.isStableUniqueOrder())
        require(value = clientIds.size <= MAX_RECENT_OPERATIONS)
        // Appointment and package ids share one budget of five, so three appointments allow at
        // most two packages.
        require(value = appointmentIds.size + packageIds.size <= MAX_RECENT_OPERATIONS)
    }

    internal companion object {
        /** Не более пяти последних операций. */
        private const val MAX_RECENT_OPERATIONS: Int = 5

        fun from(operations: List<AccountingOperationItem>): AccountingRecentOperationContextRequest {
            // Non-ledger operations still count toward this limit, though they contribute no ids.
            require(operations.size <= MAX_RECENT_OPERATIONS)
            val entries: List<ClientLedgerEntry> =
                operations.filterIsInstance<AccountingOperationItem.Ledger>().map { operation ->
                    operation.item.primaryEntry
                }
            return AccountingRecentOperationContextRequest(
                clientIds = entries.stableIds { entry -> entry.clientId },
                appointmentIds = entries.stableIds { entry -> entry.appointmentId },
                packageIds = entries.stableIds { entry -> entry.packageId },
            )
        }
    }
}
