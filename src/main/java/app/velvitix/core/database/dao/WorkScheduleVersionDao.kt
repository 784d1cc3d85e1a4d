/*
 * Room access to work schedule versions, serving both the read and the transaction interfaces.
 * Every query selects the same eleven columns. Active means deleted_at is null, and per-schedule
 * lists come newest effective date first. Both insert paths end in insertUnchecked.
 * insertIfNoActiveVersionForDate first checks for a live version on the same date, inside one
 * transaction. insertForSyncApplication skips that check.
 */
package app.velvitix.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import app.velvitix.core.database.entity.WorkScheduleVersionEntity
import java.util.UUID
import kotlinx.coroutines.flow.Flow

@Dao
abstract class WorkScheduleVersionDao :
    WorkScheduleVersionReadDataSource,
    WorkScheduleVersionTransactionDataSource {
    /**
     * Throws on a constraint conflict rather than replacing. It is protected, so callers reach it
     * only through the two insert methods below.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    protected abstract suspend fun insertUnchecked(entity: WorkScheduleVersionEntity)

    @Query(
        """
        SELECT id, work_schedule_id, effective_from_local_date, timezone_id, week_days_mask, start_minute,
               end_minute, break_mask, created_at, updated_at, deleted_at
        FROM work_schedule_versions
        WHERE id = :id
        """,
    )
    abstract override suspend fun getById(id: UUID): WorkScheduleVersionEntity?

    @Query(
        """
        SELECT id, work_schedule_id, effective_from_local_date, timezone_id, week_days_mask, start_minute,
               end_minute, break_mask, created_at, updated_at, deleted_at
        FROM work_schedule_versions
        WHERE id = :id
        """,
    )
    /**
     * Same query as getById, but Room re-emits whenever the table changes, emitting null while the
     * id is absent.
     */
    abstract override fun observeById(id: UUID): Flow<WorkScheduleVersionEntity?>

    @Query(
        """
        SELECT id, work_schedule_id, effective_from_local_date, timezone_id, week_days_mask, start_minute,
               end_minute, break_mask, created_at, updated_at, deleted_at
        FROM work_schedule_versions
        WHERE work_schedule_id = :workScheduleId AND deleted_at IS NULL
        ORDER BY effective_from_local_date DESC
        """,
    )
    abstract override fun observeActiveForSchedule(
        workScheduleId: UUID,
    ): Flow<List<WorkScheduleVersionEntity>>

    @Query(
        """
        SELECT id, work_schedule_id, effective_from_local_date, timezone_id, week_days_mask, start_minute,
               end_minute, break_mask, created_at, updated_at, deleted_at
        FROM work_schedule_versions
        WHERE work_schedule_id = :workScheduleId AND deleted_at IS NULL
        ORDER BY effective_from_local_date DESC
        """,
    )
    abstract override suspend fun getActiveForSchedule(
        workScheduleId: UUID,
    ): List<WorkScheduleVersionEntity>

    @Query(
        """
        SELECT id, work_schedule_id, effective_from_local_date, timezone_id, week_days_mask, start_minute,
               end_minute, break_mask, created_at, updated_at, deleted_at
        FROM work_schedule_versions
        WHERE work_schedule_id = :workScheduleId
            AND effective_from_local_date <= :localDate
            AND deleted_at IS NULL
        ORDER BY effective_from_local_date DESC
        """,
    )
    /**
     * localDate is compared as text, so the order is chronological only for fixed-width,
     * year-first dates. The latest version starting on or before localDate comes first.
     */
    abstract suspend fun getActiveEffectiveOnOrBefore(
        workScheduleId: UUID,
        localDate: String,
    ): List<WorkScheduleVersionEntity>

    @Query(
        """
        SELECT id, work_schedule_id, effective_from_local_date, timezone_id, week_days_mask, start_minute,
               end_minute, break_mask, created_at, updated_at, deleted_at
        FROM work_schedule_versions
        WHERE work_schedule_id = :workScheduleId
            AND effective_from_local_date = :effectiveFromLocalDate
            AND deleted_at IS NULL
        """,
    )
    /**
     * Returns a list, so every live version sharing that exact date is returned.
     */
    abstract suspend fun getActiveCandidatesForDate(
        workScheduleId: UUID,
        effectiveFromLocalDate: String,
    ): List<WorkScheduleVersionEntity>

    /**
     * Matches by primary key and returns the count of rows changed, which is 0 when no row has
     * that id.
     */
    @Update(onConflict = OnConflictStrategy.ABORT)
    abstract override suspend fun update(entity: WorkScheduleVersionEntity): Int

    /**
     * No same-date check here; only constraints on the table can reject the row.
     */
    suspend fun insertForSyncApplication(entity: WorkScheduleVersionEntity) {
        insertUnchecked(entity)
    }

    @Query(
        """
        SELECT id, work_schedule_id, effective_from_local_date, timezone_id, week_days_mask, start_minute,
               end_minute, break_mask, created_at, updated_at, deleted_at
        FROM work_schedule_versions
        ORDER BY work_schedule_id, effective_from_local_date DESC, id
        """,
    )
    /**
     * Includes soft-deleted rows, and the trailing id key fixes the order among versions sharing a
     * schedule and date.
     */
    abstract suspend fun getAll(): List<WorkScheduleVersionEntity>

    @Transaction
    open override suspend fun insertIfNoActiveVersionForDate(
        entity: WorkScheduleVersionEntity,
    ): Boolean {
        // Check and insert share one transaction, so no other write lands between them.
        val candidates = getActiveCandidatesForDate(
            workScheduleId = entity.workScheduleId,
            effectiveFromLocalDate = entity.effectiveFromLocalDate,
        )
        // Any live row on that date blocks the insert; soft-deleted rows are filtered out and do
        // not.
        if (candidates.isNotEmpty()) {
            return false
        }
        // Can still throw on a conflict such as a duplicate id, which rolls back instead of
        // returning false.
        insertUnchecked(entity)
        return true
    }
}
