package app.velvitix.core.data.repository

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.mapper.mapAllEntities
import app.velvitix.core.data.mapper.toDomain
import app.velvitix.core.database.dao.ScheduleDayOverrideIntervalDao
import app.velvitix.core.domain.model.ScheduleDayOverrideInterval
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import java.util.UUID

/**
 * Стандартная реализация [ScheduleDayOverrideIntervalRepository]. Читаем только через
 * [ScheduleDayOverrideIntervalDao].
 */
class RoomScheduleDayOverrideIntervalRepository(
    private val scheduleDayOverrideIntervalDao: ScheduleDayOverrideIntervalDao,
) : ScheduleDayOverrideIntervalRepository {

    // Missing row is reported as a successful null result.
    override fun observeById(id: UUID): Flow<EntityMappingResult<ScheduleDayOverrideInterval?>> =
        scheduleDayOverrideIntervalDao.observeById(id).map { entity ->
            entity?.toDomain() ?: EntityMappingResult.Success(null)
        }

    /**
     * Filtering by override id and by active state happens in the DAO query; this method only
     * converts each entity.
     */
    override fun observeActiveForOverride(dayOverrideId: UUID): Flow<EntityMappingResult<List<ScheduleDayOverrideInterval>>> =
        scheduleDayOverrideIntervalDao.observeActiveForOverride(dayOverrideId)
            .mapAllEntities { it.toDomain() }
}
