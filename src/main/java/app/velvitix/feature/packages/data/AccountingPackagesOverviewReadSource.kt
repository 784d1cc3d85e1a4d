/*
 * Defines a one-method read source that emits accounting package overview snapshots as a Flow,
 * each wrapped in an EntityMappingResult.
 */
package app.velvitix.feature.packages.data

import app.velvitix.core.data.mapper.EntityMappingResult
import kotlinx.coroutines.flow.Flow

/**
 * As a fun interface, a lambda returning the Flow can implement it.
 */
fun interface AccountingPackagesOverviewReadSource {
    fun observe(): Flow<EntityMappingResult<AccountingPackagesOverviewSnapshot>>
}
