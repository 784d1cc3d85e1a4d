/*
 * Functional interface, so a lambda can implement it, that maps a batch id request to a flow of
 * mapping results wrapping context snapshots.
 */
package app.velvitix.feature.accounting.data

import app.velvitix.core.data.mapper.EntityMappingResult
import kotlinx.coroutines.flow.Flow

/** Observes context snapshots for one request. */
fun interface AccountingOperationsContextReadSource {
    fun observe(request: AccountingOperationsContextRequest): Flow<EntityMappingResult<AccountingOperationsContextSnapshot>>
}
