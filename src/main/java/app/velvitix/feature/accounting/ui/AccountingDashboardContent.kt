/*
 * Pairs the dashboard projection with its recent operations, and the factory snapshots the
 * operations list so the held state cannot change underneath the screen.
 */
package app.velvitix.feature.accounting.ui

import app.velvitix.feature.accounting.domain.AccountingDashboardProjection
import java.util.ArrayList
import java.util.Collections

/** Screen state for the accounting dashboard; built only through [create]. */
@ConsistentCopyVisibility
data class AccountingDashboardContent private constructor(
    val projection: AccountingDashboardProjection,
    val recentOperations: List<AccountingRecentOperationContent>,
) {
    val isRecentOperationsEmpty: Boolean
        get() = recentOperations.isEmpty()

    companion object {
        // Copies the given list before wrapping it read-only, so later edits to the caller's list
        // never show here and readers cannot mutate it.
        fun create(
            projection: AccountingDashboardProjection,
            recentOperations: List<AccountingRecentOperationContent>,
        ): AccountingDashboardContent = AccountingDashboardContent(
            projection = projection,
            recentOperations = Collections.unmodifiableList(ArrayList(recentOperations)),
        )
    }
}
