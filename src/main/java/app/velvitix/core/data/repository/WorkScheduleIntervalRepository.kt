/*
 * Declares streams of work schedule intervals: one for a single id, typed as nullable, and one
 * list per schedule version, each wrapped in an EntityMappingResult.
 */
package app.velvitix.core.data.repository

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.domain.model.WorkScheduleInterval
import kotlinx.coroutines.flow.Flow
import java.util.UUID

interface WorkScheduleIntervalRepository {
    fun observeById(id: UUID): Flow<EntityMappingResult<WorkScheduleInterval?>>

    fun observeActiveForVersion(
        scheduleVersionId: UUID,
    ): Flow<EntityMappingResult<List<WorkScheduleInterval>>>
}
