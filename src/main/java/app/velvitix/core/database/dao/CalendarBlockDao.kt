/*
 * Stores and looks up calendar block records through one-shot suspend reads and Flow observers,
 * which Room re-emits whenever the table changes. The range queries keep only rows whose status is
 * ACTIVE and sort them by start time.
 */
package app.velvitix.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import app.velvitix.core.database.entity.CalendarBlockEntity
import kotlinx.coroutines.flow.Flow
import java.time.Instant
import java.util.UUID

@Dao
interface CalendarBlockDao {
    @Query("SELECT * FROM calendar_block_records")
    suspend fun getAll(): List<CalendarBlockEntity>

    @Query("SELECT * FROM calendar_block_records WHERE id = :id")
    suspend fun getById(id: UUID): CalendarBlockEntity?

    @Query("SELECT * FROM calendar_block_records WHERE id = :id")
    fun observeById(id: UUID): Flow<CalendarBlockEntity?>

    /**
     * Half-open overlap test: a block is kept when it ends after the window starts and starts
     * before the window ends. For a block from 10:00 to 11:00 and a window from 11:00 to 12:00,
     * the test 11:00 < 11:00 is false, so touching intervals do not count.
     */
    @Query(
        "SELECT * FROM calendar_block_records WHERE status = 'ACTIVE' " +
            "AND :startInclusive < ends_at AND starts_at < :endExclusive ORDER BY starts_at",
    )
    suspend fun getActiveOverlapping(startInclusive: Instant, endExclusive: Instant): List<CalendarBlockEntity>

    @Query(
        "SELECT * FROM calendar_block_records WHERE status = 'ACTIVE' " +
            "AND :startInclusive < ends_at AND starts_at < :endExclusive ORDER BY starts_at",
    )
    fun observeActiveOverlapping(startInclusive: Instant, endExclusive: Instant): Flow<List<CalendarBlockEntity>>

    @Query(
        "SELECT * FROM calendar_block_records WHERE status = 'ACTIVE' " +
            "AND ends_at > :startInclusive ORDER BY starts_at",
    )
    suspend fun getActiveEndingAfter(startInclusive: Instant): List<CalendarBlockEntity>

    @Insert
    suspend fun insert(entity: CalendarBlockEntity)

    @Update
    suspend fun update(entity: CalendarBlockEntity): Int
}
