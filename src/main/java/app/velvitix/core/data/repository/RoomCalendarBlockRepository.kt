/*
 * Connects the Room calendar-block DAO to CalendarBlockRepository reads, turning DAO entities into
 * CalendarBlock values wrapped in EntityMappingResult, both for a lookup by id and for a
 * time-window query.
 */
package app.velvitix.core.data.repository

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.mapper.mapAllEntities
import app.velvitix.core.data.mapper.toDomain
import app.velvitix.core.database.dao.CalendarBlockDao
import app.velvitix.core.domain.model.CalendarBlock
import app.velvitix.core.domain.time.InstantInterval
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import java.util.UUID

/** Implementacao de leitura do CalendarBlockRepository sobre a DAO do Room. */
class RoomCalendarBlockRepository(
    private val calendarBlockDao: CalendarBlockDao,
) : CalendarBlockRepository {
    // Linha ausente vira sucesso com valor nulo.
    override fun observeById(id: UUID): Flow<EntityMappingResult<CalendarBlock?>> =
        calendarBlockDao.observeById(id).map { row ->
            row?.toDomain() ?: EntityMappingResult.Success(null)
        }

    override fun observeActiveOverlapping(window: InstantInterval): Flow<EntityMappingResult<List<CalendarBlock>>> =
        calendarBlockDao.observeActiveOverlapping(window.start, window.endExclusive)
            .mapAllEntities { it.toDomain() }
}
