/*
 * Holds a read-only list of recent operations, built only through create because the constructor
 * is private.
 */
package app.velvitix.feature.accounting.ui

import java.util.ArrayList
import java.util.Collections

data class AccountingOperationsContent private constructor(
    val operations: List<AccountingRecentOperationContent>,
) {
    val isEmpty: Boolean
        get() = operations.isEmpty()

    companion object {
        // Copying into an ArrayList first means later changes to the caller's list never show
        // here.
        fun create(operations: List<AccountingRecentOperationContent>): AccountingOperationsContent =
            AccountingOperationsContent(Collections.unmodifiableList(ArrayList(operations)))
    }
}
