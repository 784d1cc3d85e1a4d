package app.velvitix.feature.accounting.data

import app.velvitix.feature.accounting.domain.AccountingOperationItem
import java.util.UUID

/**
 * Batch key for one [AccountingOperationItem] page.
 *
 * Each id list must be distinct and sorted by the ids' string form.
 */
data class AccountingOperationsContextRequest(
    val clientIds: List<UUID>,
    val appointmentIds: List<UUID>,
    val packageIds: List<UUID>,
) {
    /**
     * Throws IllegalArgumentException for an unsorted or repeated id, so equal id sets always give
     * equal requests.
     */
    init {
        require(clientIds.isStableUniqueOrder())
        require(appointmentIds.isStableUniqueOrder())
        require(packageIds.isStableUniqueOrder())
    }

    val isEmpty: Boolean
        get() = clientIds.isEmpty() && appointmentIds.isEmpty() && packageIds.isEmpty()

    companion object {
        /** Collects the ids referenced by the primary entries of ledger operations. */
        fun from(operations: List<AccountingOperationItem>): AccountingOperationsContextRequest {
            // Non-ledger items and non-primary entries add no ids.
            val entries = operations
                .filterIsInstance<AccountingOperationItem.Ledger>()
                .map { it.item.primaryEntry }
            // The output of stableIds already meets the init checks.
            return AccountingOperationsContextRequest(
                clientIds = entries.stableIds { it.clientId },
                appointmentIds = entries.stableIds { it.appointmentId },
                packageIds = entries.stableIds { it.packageId },
            )
        }
    }
}
