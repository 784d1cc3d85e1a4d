/*
 * Room data access for the appointments table: single-row inserts, updates and lookups by id, plus
 * reads filtered by client or by time. Every list and count query leaves out rows whose deleted_at
 * is set, while getById, getByIds and observeById return a row whatever its deleted_at. Each
 * suspend method gives a one-time result, and each Flow method from Room emits again whenever the
 * table changes. Time bounds are Instants, and most windows include the start and exclude the end.
 */
package app.velvitix.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import app.velvitix.core.database.entity.AppointmentEntity
import app.velvitix.core.database.entity.AppointmentSeriesTailRow
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.Flow

@Dao
interface AppointmentDao {

    /**
     * A second insert with an id already stored throws a constraint exception and does not replace
     * the row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entity: AppointmentEntity)

    /**
     * Returns how many rows changed, so 0 means no row has this entity's primary key.
     */
    @Update
    suspend fun update(entity: AppointmentEntity): Int

    @Query(
        """
        SELECT * FROM appointments
        WHERE client_id = :clientId AND deleted_at IS NULL
        ORDER BY starts_at ASC
        """,
    )
    suspend fun getVisibleForClient(clientId: UUID): List<AppointmentEntity>

    @Query(
        """
        SELECT * FROM appointments
        WHERE client_id = :clientId AND deleted_at IS NULL
        ORDER BY starts_at ASC
        """,
    )
    fun observeVisibleForClient(clientId: UUID): Flow<List<AppointmentEntity>>

    /**
     * This overlap test keeps an appointment that starts before the window ends and ends at or
     * after the window starts. For a 10:00–12:00 window, a 09:00–10:00 appointment is kept and one
     * starting at 12:00 is not.
     */
    @Query(
        """
        SELECT * FROM appointments
        WHERE deleted_at IS NULL
          AND starts_at < :endExclusive
          AND ends_at >= :startInclusive
        ORDER BY starts_at ASC
        """,
    )
    suspend fun getVisibleInWindow(startInclusive: Instant, endExclusive: Instant): List<AppointmentEntity>

    @Query(
        """
        SELECT * FROM appointments
        WHERE deleted_at IS NULL
          AND starts_at < :endExclusive
          AND ends_at >= :startInclusive
        ORDER BY starts_at ASC
        """,
    )
    fun observeVisibleInWindow(startInclusive: Instant, endExclusive: Instant): Flow<List<AppointmentEntity>>

    /**
     * Unlike the overlap queries, only starts_at decides here, so an appointment that began before
     * the window is left out even if it is still running.
     */
    @Query(
        """
        SELECT * FROM appointments
        WHERE deleted_at IS NULL
          AND starts_at >= :startInclusive
          AND starts_at < :endExclusive
        ORDER BY starts_at ASC
        """,
    )
    suspend fun getOpenCandidatesStartingInWindow(
        startInclusive: Instant,
        endExclusive: Instant,
    ): List<AppointmentEntity>

    @Query(
        """
        SELECT * FROM appointments
        WHERE deleted_at IS NULL AND starts_at >= :startInclusive
        ORDER BY starts_at ASC
        """,
    )
    suspend fun getOpenStartingAtOrAfter(startInclusive: Instant): List<AppointmentEntity>

    @Query(
        """
        SELECT * FROM appointments
        WHERE deleted_at IS NULL AND starts_at <= :endInclusive
        ORDER BY starts_at ASC
        """,
    )
    suspend fun getOpenCandidatesStartingAtOrBefore(endInclusive: Instant): List<AppointmentEntity>

    /**
     * The two ranges together cover starts_at from todayStartInclusive up to tomorrowEndExclusive,
     * provided the caller passes the three bounds in ascending order.
     */
    @Query(
        """
        SELECT * FROM appointments
        WHERE deleted_at IS NULL
          AND (
            (starts_at >= :todayStartInclusive AND starts_at < :todayEndExclusive)
            OR (starts_at >= :todayEndExclusive AND starts_at < :tomorrowEndExclusive)
          )
        ORDER BY starts_at ASC
        """,
    )
    suspend fun getTodayTimeline(
        todayStartInclusive: Instant,
        todayEndExclusive: Instant,
        tomorrowEndExclusive: Instant,
    ): List<AppointmentEntity>

    /**
     * EXISTS gives 0 or 1, which Room maps to the Boolean, and the scan stops at the first
     * matching row.
     */
    @Query(
        """
        SELECT EXISTS(
            SELECT 1 FROM appointments
            WHERE deleted_at IS NULL AND starts_at >= :startInclusive
        )
        """,
    )
    suspend fun hasOpenStartingAtOrAfter(startInclusive: Instant): Boolean

    // One row per recurring series, with the largest net amount seen from the given start onwards.
    @Query(
        """
        SELECT recurrence_git_sha,
               MAX(
                   CASE
                       WHEN third_party_max IS NULL OR net_amount_minor > third_party_max
                           THEN net_amount_minor
                       ELSE third_party_max
                   END
               ) AS fallback_net_minor
        FROM appointments
        WHERE deleted_at IS NULL
          AND recurrence_git_sha IS NOT NULL
          AND starts_at >= :startInclusive
        GROUP BY recurrence_git_sha
        """,
    )
    /**
     * Each row's value is the larger of net_amount_minor and third_party_max, or net_amount_minor
     * when third_party_max is null. For example, 5000 and 7000 give 7000. Rows without
     * recurrence_git_sha are skipped.
     */
    suspend fun getOpenSeriesTailRows(startInclusive: Instant): List<AppointmentSeriesTailRow>

    /**
     * The effective end is rescheduled_ends_at when it is set and ends_at otherwise. An
     * appointment is counted only when it starts in the window and this end is no later than
     * endExclusive.
     */
    @Query(
        """
        SELECT COUNT(*) FROM appointments
        WHERE deleted_at IS NULL
          AND starts_at >= :startInclusive
          AND starts_at < :endExclusive
          AND (
            (rescheduled_ends_at IS NULL AND ends_at <= :endExclusive)
            OR rescheduled_ends_at <= :endExclusive
          )
        """,
    )
    fun observeCompletedCountForAccounting(
        startInclusive: Instant,
        endExclusive: Instant,
    ): Flow<Long>

    /**
     * Sets only updated_at and returns the number of rows hit, which is 0 for an unknown id.
     * Soft-deleted rows are updated too.
     */
    @Query(
        """
        UPDATE appointments
        SET updated_at = :updatedAt
        WHERE id = :id
        """,
    )
    suspend fun touchUpdatedAt(id: UUID, updatedAt: Instant): Int

    @Query("SELECT * FROM appointments WHERE id = :id")
    suspend fun getById(id: UUID): AppointmentEntity?

    @Query("SELECT * FROM appointments WHERE id IN (:ids)")
    suspend fun getByIds(ids: List<UUID>): List<AppointmentEntity>

    /**
     * Emits null while no row has this id.
     */
    @Query("SELECT * FROM appointments WHERE id = :id")
    fun observeById(id: UUID): Flow<AppointmentEntity?>
}
