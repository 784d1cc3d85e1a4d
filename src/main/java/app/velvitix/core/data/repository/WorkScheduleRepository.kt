/*
 * Declares streams of work schedules: a list of active candidates and a nullable single schedule
 * by id, each wrapped in an EntityMappingResult.
 */
package app.velvitix.core.data.repository

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.domain.model.WorkSchedule
import kotlinx.coroutines.flow.Flow
import java.util.UUID

interface WorkScheduleRepository {
    fun observeActiveCandidates(): Flow<EntityMappingResult<List<WorkSchedule>>>

    fun observeById(id: UUID): Flow<EntityMappingResult<WorkSchedule?>>
}
