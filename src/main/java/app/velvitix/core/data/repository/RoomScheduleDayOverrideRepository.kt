/*
 * Reads schedule day overrides from a read-only data source and turns them into domain results,
 * either one override by id or the active overrides of a work schedule within a date range. The
 * range query checks its bounds before touching the data source and passes the dates as text.
 */
package app.velvitix.core.data.repository

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.mapper.mapAllEntities
import app.velvitix.core.data.mapper.toDomain
import app.velvitix.core.database.dao.ScheduleDayOverrideReadDataSource
import app.velvitix.core.domain.model.ScheduleDayOverride
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import java.time.LocalDate
import java.util.UUID

/**
 * Стандартная реализация [ScheduleDayOverrideRepository]. Читаем только через
 * [ScheduleDayOverrideReadDataSource].
 */
class RoomScheduleDayOverrideRepository(
    private val scheduleDayOverrideDao: ScheduleDayOverrideReadDataSource,
) : ScheduleDayOverrideRepository {

    // Missing row is reported as a successful null result.
    override fun observeById(id: UUID): Flow<EntityMappingResult<ScheduleDayOverride?>> =
        scheduleDayOverrideDao.observeById(id).map { entity ->
            entity?.toDomain() ?: EntityMappingResult.Success(null)
        }

    /**
     * A start equal to or after the end throws IllegalArgumentException at call time, before any
     * flow is built. So a one-day range needs the end set to start plus one day.
     */
    override fun observeActiveInDateRange(
        workScheduleId: UUID,
        startInclusive: LocalDate,
        endExclusive: LocalDate,
    ): Flow<EntityMappingResult<List<ScheduleDayOverride>>> {
        // half-open: endExclusive > startInclusive
        require(startInclusive < endExclusive) { "date range must be non-empty" }
        // Dates go over as LocalDate.toString() text in ISO yyyy-MM-dd form. For four-digit years,
        // that text sorts in the same order as the dates themselves.
        return scheduleDayOverrideDao
            .observeActiveInDateRange(
                workScheduleId,
                startInclusive.toString(),
                endExclusive.toString(),
            )
            .mapAllEntities { it.toDomain() }
    }
}
