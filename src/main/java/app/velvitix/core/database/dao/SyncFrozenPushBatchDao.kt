/*
 * Declares Room access to the sync_frozen_push_batches table: an abort-on-conflict insert, a full
 * read ordered oldest first with id as the tie-break, and deletes by id or of all rows that return
 * the deleted count.
 */
package app.velvitix.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.velvitix.core.database.entity.SyncFrozenPushBatchEntity
import java.util.UUID

@Dao
interface SyncFrozenPushBatchDao {
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entity: SyncFrozenPushBatchEntity)

    @Query("SELECT * FROM sync_frozen_push_batches ORDER BY created_at ASC, id ASC")
    suspend fun getAll(): List<SyncFrozenPushBatchEntity>

    @Query("DELETE FROM sync_frozen_push_batches WHERE id = :id")
    suspend fun deleteById(id: UUID): Int

    @Query("DELETE FROM sync_frozen_push_batches")
    suspend fun deleteAll(): Int
}
