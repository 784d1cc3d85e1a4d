package app.velvitix.core.data.repository

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.domain.model.ScheduleDayOverride
import kotlinx.coroutines.flow.Flow
import java.time.LocalDate
import java.util.UUID

/**
 * The range is half-open. startInclusive counts and endExclusive does not, so the 1st to the 8th
 * covers seven days.
 */
interface ScheduleDayOverrideRepository {
    /** 작업 일정의 날짜 범위에 영향을 주는 날짜 예외만 관찰한다. */
    fun observeActiveInDateRange(
        workScheduleId: UUID,
        startInclusive: LocalDate,
        endExclusive: LocalDate,
    ): Flow<EntityMappingResult<List<ScheduleDayOverride>>>

    /** 하나의 날짜 예외를 관찰한다. */
    fun observeById(id: UUID): Flow<EntityMappingResult<ScheduleDayOverride?>>
}
