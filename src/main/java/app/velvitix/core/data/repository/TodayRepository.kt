/*
 * Declares a stream of today snapshots for two given intervals, each emission either a mapped
 * snapshot or a mapping failure.
 */
package app.velvitix.core.data.repository

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.domain.time.InstantInterval
import kotlinx.coroutines.flow.Flow

interface TodayRepository {
    fun observe(
        today: InstantInterval,
        tomorrow: InstantInterval,
    ): Flow<EntityMappingResult<TodayRepositorySnapshot>>
}
