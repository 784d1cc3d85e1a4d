/*
 * Exposes a work-schedule read data source as domain flows: each DAO emission becomes a
 * WorkSchedule result, and nothing is kept between emissions.
 */
package app.velvitix.core.data.repository

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.mapper.mapAllEntities
import app.velvitix.core.data.mapper.toDomain
import app.velvitix.core.database.dao.WorkScheduleReadDataSource
import app.velvitix.core.domain.model.WorkSchedule
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import java.util.UUID

class RoomWorkScheduleRepository(
    private val workScheduleDao: WorkScheduleReadDataSource,
) : WorkScheduleRepository {
    override fun observeById(id: UUID): Flow<EntityMappingResult<WorkSchedule?>> =
        workScheduleDao.observeById(id).map { it?.toDomain() ?: EntityMappingResult.Success(null) }

    override fun observeActiveCandidates(): Flow<EntityMappingResult<List<WorkSchedule>>> =
        workScheduleDao.observeActiveCandidates().mapAllEntities { it.toDomain() }
}
