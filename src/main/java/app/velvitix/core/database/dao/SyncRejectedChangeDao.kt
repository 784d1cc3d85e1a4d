/*
 * Declares Room queries for the sync_rejected_changes table, where a row stays unresolved while
 * resolved_at is NULL; countUnresolved counts those rows and resolveMatching stamps them for one
 * entity.
 */
package app.velvitix.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import app.velvitix.core.database.entity.SyncRejectedChangeEntity

import java.time.Instant
import java.util.UUID

@Dao
interface SyncRejectedChangeDao {
    @Insert
    suspend fun insert(entities: List<SyncRejectedChangeEntity>)

    @Update
    suspend fun update(entity: SyncRejectedChangeEntity): Int

    @Query("SELECT * FROM sync_rejected_changes ORDER BY id ASC")
    suspend fun getAll(): List<SyncRejectedChangeEntity>

    @Query("SELECT COUNT(*) FROM sync_rejected_changes WHERE resolved_at IS NULL")
    suspend fun countUnresolved(): Int

    @Query(
        "UPDATE sync_rejected_changes SET resolved_at = :resolvedAt " +
            "WHERE resolved_at IS NULL AND entity_type = :entityType AND entity_id = :entityId",
    )
    /**
     * Returns how many rows were stamped, which is 0 when none match; rows that already have a
     * resolved_at keep their earlier time.
     */
    suspend fun resolveMatching(entityType: String, entityId: UUID, resolvedAt: Instant): Int

    @Query("DELETE FROM sync_rejected_changes")
    suspend fun deleteAll(): Int
}
