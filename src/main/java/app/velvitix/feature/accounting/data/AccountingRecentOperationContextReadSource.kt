/*
 * Declares a source that streams mapped snapshots of clients, appointments and packages for a
 * recent-operations request.
 */
package app.velvitix.feature.accounting.data

import app.velvitix.core.data.mapper.EntityMappingResult
import kotlinx.coroutines.flow.Flow

interface AccountingRecentOperationContextReadSource {
    fun observe(
        request: AccountingRecentOperationContextRequest,
    ): Flow<
        EntityMappingResult<AccountingRecentOperationContextSnapshot>,
    >
}
