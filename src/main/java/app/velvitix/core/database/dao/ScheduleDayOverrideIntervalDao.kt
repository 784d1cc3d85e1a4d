/*
 * Reads and writes the time intervals of a day override in schedule_day_override_intervals through
 * Room. Rows are tied to their override by schedule_day_override_id and soft-deleted through
 * deleted_at. Inserts and updates abort on constraint clashes rather than replacing rows.
 */
package app.velvitix.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import app.velvitix.core.database.entity.ScheduleDayOverrideIntervalEntity
import kotlinx.coroutines.flow.Flow
import java.util.UUID

@Dao
interface ScheduleDayOverrideIntervalDao {
    /**
     * Returns soft-deleted rows too, unlike observeById.
     */
    @Query("SELECT * FROM schedule_day_override_intervals WHERE id = :id LIMIT 1")
    suspend fun getById(id: UUID): ScheduleDayOverrideIntervalEntity?

    @Query("SELECT * FROM schedule_day_override_intervals WHERE id = :id AND deleted_at IS NULL LIMIT 1")
    fun observeById(id: UUID): Flow<ScheduleDayOverrideIntervalEntity?>

    /**
     * Sorts by interval_order, then by start time and finally by id, so rows with equal order and
     * start still come back in a fixed sequence.
     */
    @Query("SELECT * FROM schedule_day_override_intervals WHERE schedule_day_override_id = :dayOverrideId AND deleted_at IS NULL ORDER BY interval_order ASC, local_start_time ASC, id ASC")
    fun observeActiveForOverride(dayOverrideId: UUID): Flow<List<ScheduleDayOverrideIntervalEntity>>

    @Query("SELECT * FROM schedule_day_override_intervals WHERE schedule_day_override_id = :dayOverrideId AND deleted_at IS NULL ORDER BY interval_order ASC, local_start_time ASC, id ASC")
    suspend fun getActiveForOverride(dayOverrideId: UUID): List<ScheduleDayOverrideIntervalEntity>

    /**
     * Unfiltered, so soft-deleted intervals of every override are included.
     */
    @Query("SELECT * FROM schedule_day_override_intervals")
    suspend fun getAll(): List<ScheduleDayOverrideIntervalEntity>

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entity: ScheduleDayOverrideIntervalEntity)

    /**
     * Returns the count of rows matched by primary key; 0 means the id was not found.
     */
    @Update(onConflict = OnConflictStrategy.ABORT)
    suspend fun update(entity: ScheduleDayOverrideIntervalEntity): Int
}
