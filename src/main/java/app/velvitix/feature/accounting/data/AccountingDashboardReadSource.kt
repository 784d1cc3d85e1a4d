/*
 * Streams dashboard data for a time window; each emission is either a snapshot or a mapping
 * failure.
 */
package app.velvitix.feature.accounting.data

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.domain.time.InstantInterval
import kotlinx.coroutines.flow.Flow

interface AccountingDashboardReadSource {
    fun observe(
        window: InstantInterval,
    ): Flow<EntityMappingResult<AccountingDashboardQuerySnapshot>>
}
