/*
 * Exposes a work-schedule-version read data source as domain flows, turning each DAO emission into
 * WorkScheduleVersion results with no state kept between emissions.
 */
package app.velvitix.core.data.repository

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.mapper.mapAllEntities
import app.velvitix.core.data.mapper.toDomain
import app.velvitix.core.database.dao.WorkScheduleVersionReadDataSource
import app.velvitix.core.domain.model.WorkScheduleVersion
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import java.util.UUID

class RoomWorkScheduleVersionRepository(
    private val workScheduleVersionDao: WorkScheduleVersionReadDataSource,
) : WorkScheduleVersionRepository {
    override fun observeById(id: UUID): Flow<EntityMappingResult<WorkScheduleVersion?>> =
        workScheduleVersionDao.observeById(id).map { it?.toDomain() ?: EntityMappingResult.Success(null) }

    override fun observeActiveForSchedule(workScheduleId: UUID): Flow<EntityMappingResult<List<WorkScheduleVersion>>> =
        workScheduleVersionDao.observeActiveForSchedule(workScheduleId).mapAllEntities { it.toDomain() }
}
