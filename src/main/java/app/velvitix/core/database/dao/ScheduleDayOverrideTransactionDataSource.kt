/*
 * Declares suspend operations on schedule day override entities: lookup by id, by schedule, or by
 * schedule and date string, plus an insert that reports success as a Boolean and an update.
 */
package app.velvitix.core.database.dao

import app.velvitix.core.database.entity.ScheduleDayOverrideEntity
import java.util.UUID

interface ScheduleDayOverrideTransactionDataSource {
    suspend fun getById(id: UUID): ScheduleDayOverrideEntity?

    suspend fun getActiveForSchedule(workScheduleId: UUID): List<ScheduleDayOverrideEntity>

    suspend fun getActiveCandidatesForDate(
        workScheduleId: UUID,
        localDate: String,
    ): List<ScheduleDayOverrideEntity>

    suspend fun insertIfNoActiveOverrideForDate(entity: ScheduleDayOverrideEntity): Boolean

    suspend fun update(entity: ScheduleDayOverrideEntity): Int
}
