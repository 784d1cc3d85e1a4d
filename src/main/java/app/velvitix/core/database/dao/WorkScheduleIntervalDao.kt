/*
 * Room DAO for work_schedule_intervals that inserts with ABORT, updates by key, looks up by id and
 * lists active intervals for one schedule version. The active queries keep only rows with
 * is_active = 1. They sort by day_of_week, then start_minute, then id, so intervals that start at
 * the same minute still come back in a stable order.
 */
package app.velvitix.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import app.velvitix.core.database.entity.WorkScheduleIntervalEntity
import kotlinx.coroutines.flow.Flow
import java.util.UUID

@Dao
interface WorkScheduleIntervalDao {
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun insert(entity: WorkScheduleIntervalEntity)
    /**
     * Returns the number of rows changed, which is 0 when no interval has the entity's id.
     */
    @Update suspend fun update(entity: WorkScheduleIntervalEntity): Int
    @Query("SELECT * FROM work_schedule_intervals WHERE id = :id LIMIT 1") fun observeById(id: UUID): Flow<WorkScheduleIntervalEntity?>
    @Query("SELECT * FROM work_schedule_intervals WHERE id = :id LIMIT 1") suspend fun getById(id: UUID): WorkScheduleIntervalEntity?
    @Query("SELECT * FROM work_schedule_intervals WHERE schedule_version_id = :scheduleVersionId AND is_active = 1 ORDER BY day_of_week, start_minute, id") fun observeActiveForVersion(scheduleVersionId: UUID): Flow<List<WorkScheduleIntervalEntity>>
    @Query("SELECT * FROM work_schedule_intervals WHERE schedule_version_id = :scheduleVersionId AND is_active = 1 ORDER BY day_of_week, start_minute, id") suspend fun getActiveForVersion(scheduleVersionId: UUID): List<WorkScheduleIntervalEntity>
    /**
     * Ignores is_active and groups intervals by schedule version, then orders them by day and
     * start minute.
     */
    @Query("SELECT * FROM work_schedule_intervals ORDER BY schedule_version_id, day_of_week, start_minute, id") suspend fun getAll(): List<WorkScheduleIntervalEntity>
}
