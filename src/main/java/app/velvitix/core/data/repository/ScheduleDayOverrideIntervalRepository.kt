package app.velvitix.core.data.repository

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.domain.model.ScheduleDayOverrideInterval
import kotlinx.coroutines.flow.Flow
import java.util.UUID

/**
 * Reads date override intervals. Mapping failures reach callers as EntityMappingResult values.
 */
interface ScheduleDayOverrideIntervalRepository {
    /** 날짜 예외의 active 구간들을 관찰한다. */
    fun observeActiveForOverride(
        dayOverrideId: UUID,
    ): Flow<EntityMappingResult<List<ScheduleDayOverrideInterval>>>

    /** 하나의 날짜 예외 시간 구간을 관찰한다. */
    fun observeById(
        id: UUID,
    ): Flow<EntityMappingResult<ScheduleDayOverrideInterval?>>
}
