/*
 * Why an operations read failed: a shared ledger or expense read, stored data that could not be
 * mapped, or an exception while reading context.
 */
package app.velvitix.feature.accounting.ui

import app.velvitix.core.data.mapper.EntityMappingError

sealed interface AccountingOperationsReadFailure {
    data class Shared(
        val reason: AccountingDashboardSharedReadFailure,
    ) : AccountingOperationsReadFailure

    data class InvalidStoredData(
        val error: EntityMappingError,
    ) : AccountingOperationsReadFailure

    data object DatabaseRead : AccountingOperationsReadFailure
}
