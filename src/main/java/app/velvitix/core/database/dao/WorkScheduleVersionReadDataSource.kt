/*
 * Observable reads of work schedule versions, by id or by owning schedule, implemented by
 * WorkScheduleVersionDao.
 */
package app.velvitix.core.database.dao

import app.velvitix.core.database.entity.WorkScheduleVersionEntity
import java.util.UUID
import kotlinx.coroutines.flow.Flow

interface WorkScheduleVersionReadDataSource {
    fun observeById(id: UUID): Flow<WorkScheduleVersionEntity?>

    fun observeActiveForSchedule(workScheduleId: UUID): Flow<List<WorkScheduleVersionEntity>>
}
