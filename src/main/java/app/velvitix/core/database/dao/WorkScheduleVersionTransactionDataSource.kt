/*
 * Suspending reads and writes of work schedule versions. In WorkScheduleVersionDao,
 * insertIfNoActiveVersionForDate returns false and inserts nothing when a live version already
 * starts on that date.
 */
package app.velvitix.core.database.dao

import app.velvitix.core.database.entity.WorkScheduleVersionEntity
import java.util.UUID

interface WorkScheduleVersionTransactionDataSource {
    suspend fun getById(id: UUID): WorkScheduleVersionEntity?

    suspend fun getActiveForSchedule(workScheduleId: UUID): List<WorkScheduleVersionEntity>

    suspend fun insertIfNoActiveVersionForDate(entity: WorkScheduleVersionEntity): Boolean

    suspend fun update(entity: WorkScheduleVersionEntity): Int
}
