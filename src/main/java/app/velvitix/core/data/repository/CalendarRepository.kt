/*
 * Streams one combined calendar snapshot for a month window, wrapped in EntityMappingResult.
 */
package app.velvitix.core.data.repository

import app.velvitix.core.data.mapper.EntityMappingResult
import kotlinx.coroutines.flow.Flow

interface CalendarRepository {
    fun observe(window: CalendarMonthWindow): Flow<EntityMappingResult<CalendarRepositorySnapshot>>
}
