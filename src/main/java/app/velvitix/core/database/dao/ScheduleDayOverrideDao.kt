/*
 * Reads and writes per-date schedule overrides in schedule_day_overrides through Room,
 * implementing the read and transaction data source interfaces. Queries that start with "active"
 * skip soft-deleted rows and sort same-date rows newest update first, with id as the tiebreak.
 * Every insert goes through the protected insertUnchecked. insertIfNoActiveOverrideForDate checks
 * for an existing active row on that schedule and date before inserting, while
 * insertForSyncApplication inserts directly. Dates are compared as strings, so range filtering
 * holds only if stored values sort in date order.
 */
package app.velvitix.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import app.velvitix.core.database.entity.ScheduleDayOverrideEntity
import kotlinx.coroutines.flow.Flow
import java.util.UUID

@Dao
abstract class ScheduleDayOverrideDao : ScheduleDayOverrideReadDataSource,
    ScheduleDayOverrideTransactionDataSource {
    /**
     * Unlike observeById, this lookup also returns soft-deleted rows.
     */
    @Query("SELECT * FROM schedule_day_overrides WHERE id = :id LIMIT 1")
    abstract override suspend fun getById(id: UUID): ScheduleDayOverrideEntity?

    @Query("SELECT * FROM schedule_day_overrides WHERE id = :id AND deleted_at IS NULL LIMIT 1")
    abstract override fun observeById(id: UUID): Flow<ScheduleDayOverrideEntity?>

    /**
     * The range is half-open, so adjacent ranges sharing a boundary date never both include it.
     */
    @Query(
        "SELECT * FROM schedule_day_overrides " +
                "WHERE work_schedule_id = :workScheduleId AND deleted_at IS NULL " +
                "AND local_date >= :startLocalDateInclusive AND local_date < :endLocalDateExclusive " +
                "ORDER BY local_date ASC, updated_at DESC, id ASC"
    )
    abstract override fun observeActiveInDateRange(
        workScheduleId: UUID,
        startLocalDateInclusive: String,
        endLocalDateExclusive: String,
    ): Flow<List<ScheduleDayOverrideEntity>>

    @Query("SELECT * FROM schedule_day_overrides WHERE work_schedule_id = :workScheduleId AND deleted_at IS NULL ORDER BY local_date ASC, updated_at DESC, id ASC")
    abstract override suspend fun getActiveForSchedule(workScheduleId: UUID): List<ScheduleDayOverrideEntity>

    @Query(
        "SELECT * FROM schedule_day_overrides " +
                "WHERE work_schedule_id = :workScheduleId AND local_date = :localDate AND deleted_at IS NULL " +
                "ORDER BY updated_at DESC, id ASC"
    )
    abstract override suspend fun getActiveCandidatesForDate(
        workScheduleId: UUID,
        localDate: String,
    ): List<ScheduleDayOverrideEntity>

    /**
     * Protected so callers outside the class must pick one of the two public insert paths.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    protected abstract suspend fun insertUnchecked(entity: ScheduleDayOverrideEntity)

    /**
     * Returns every row, soft-deleted ones included.
     */
    @Query("SELECT * FROM schedule_day_overrides")
    abstract suspend fun getAll(): List<ScheduleDayOverrideEntity>

    @Update(onConflict = OnConflictStrategy.ABORT)
    abstract override suspend fun update(entity: ScheduleDayOverrideEntity): Int

    /**
     * Returns false without writing when any non-deleted override exists for the same schedule and
     * date; soft-deleted rows do not block the insert.
     */
    override suspend fun insertIfNoActiveOverrideForDate(entity: ScheduleDayOverrideEntity): Boolean {
        val duplicate = getActiveCandidatesForDate(
            workScheduleId = entity.workScheduleId,
            localDate = entity.localDate,
        ).isNotEmpty()

        if (duplicate) return false

        insertUnchecked(entity)
        return true
    }

    /**
     * Skips the per-date check, so an incoming row is stored even beside an active override for
     * that date; a primary key clash still throws.
     */
    suspend fun insertForSyncApplication(entity: ScheduleDayOverrideEntity) {
        insertUnchecked(entity)
    }
}
