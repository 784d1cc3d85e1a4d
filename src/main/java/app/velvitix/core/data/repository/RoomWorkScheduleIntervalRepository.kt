/*
 * Adapts the interval DAO's flows into domain results, mapping each emitted entity or list to the
 * domain model. Active intervals for a schedule version are then sorted into a fixed order and
 * wrapped read-only, while a mapping failure passes through unsorted.
 */
package app.velvitix.core.data.repository

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.mapper.mapAllEntities
import app.velvitix.core.data.mapper.toDomain
import app.velvitix.core.database.dao.WorkScheduleIntervalDao
import app.velvitix.core.domain.model.WorkScheduleInterval
import java.util.Collections
import java.util.UUID
import kotlin.comparisons.compareBy
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class RoomWorkScheduleIntervalRepository(
    private val workScheduleIntervalDao: WorkScheduleIntervalDao,
) : WorkScheduleIntervalRepository {
    /**
     * A missing row maps to a success holding null, so absence is not reported as a failure.
     */
    override fun observeById(id: UUID): Flow<EntityMappingResult<WorkScheduleInterval?>> =
        workScheduleIntervalDao
            .observeById(id)
            .map { entity -> entity?.toDomain() ?: EntityMappingResult.Success(null) }

    /**
     * Sort keys apply in turn: two intervals on the same weekday that both start at minute 540
     * fall to end minute, then creation time, and the id string breaks any tie left, so repeated
     * emissions keep one order.
     */
    override fun observeActiveForVersion(
        scheduleVersionId: UUID,
    ): Flow<EntityMappingResult<List<WorkScheduleInterval>>> =
        workScheduleIntervalDao
            .observeActiveForVersion(scheduleVersionId)
            .mapAllEntities { entity -> entity.toDomain() }
            .map { result ->
                when (result) {
                    is EntityMappingResult.Success -> EntityMappingResult.Success(
                        result.value
                            .sortedWith(
                                compareBy<WorkScheduleInterval>(
                                    { it.weekday.sortIndex },
                                    { it.startMinute },
                                    { it.endMinute },
                                    { it.createdAt },
                                    { it.id.toString() },
                                ),
                            )
                            .let(Collections::unmodifiableList),
                    )

                    is EntityMappingResult.Failure -> result
                }
            }
}
