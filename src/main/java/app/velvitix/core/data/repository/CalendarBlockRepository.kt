/*
 * Streams calendar blocks wrapped in EntityMappingResult, either the active ones overlapping an
 * instant window or a single block by id, which may be null.
 */
package app.velvitix.core.data.repository

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.domain.model.CalendarBlock
import app.velvitix.core.domain.time.InstantInterval
import kotlinx.coroutines.flow.Flow
import java.util.UUID

interface CalendarBlockRepository {
    fun observeActiveOverlapping(window: InstantInterval): Flow<EntityMappingResult<List<CalendarBlock>>>

    fun observeById(id: UUID): Flow<EntityMappingResult<CalendarBlock?>>
}
