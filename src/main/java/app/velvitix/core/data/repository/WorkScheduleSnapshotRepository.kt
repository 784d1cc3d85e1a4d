package app.velvitix.core.data.repository

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.domain.scheduling.WorkScheduleSnapshot
import kotlinx.coroutines.flow.Flow

interface WorkScheduleSnapshotRepository {
    /**
     * Unlike observeById, a Success here always holds a snapshot, never null.
     */
    fun observeActiveSnapshot(): Flow<EntityMappingResult<WorkScheduleSnapshot>>
}
