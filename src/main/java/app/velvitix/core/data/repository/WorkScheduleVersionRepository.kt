/*
 * Declares read-only access to work schedule versions as flows, each value wrapped in an
 * EntityMappingResult.
 */
package app.velvitix.core.data.repository

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.domain.model.WorkScheduleVersion

import java.util.UUID

import kotlinx.coroutines.flow.Flow

interface WorkScheduleVersionRepository {
    fun observeActiveForSchedule(workScheduleId: UUID): Flow<EntityMappingResult<List<WorkScheduleVersion>>>
    /**
     * The wrapped version is nullable, so collectors must handle null separately from the result's
     * own cases.
     */
    fun observeById(id: UUID): Flow<EntityMappingResult<WorkScheduleVersion?>>
}
