/*
 * Declares the insert, update, delete and read operations on sync_push_lifecycles, which Room
 * implements.
 */
package app.velvitix.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import app.velvitix.core.database.entity.SyncPushLifecycleEntity

import java.util.UUID

/**
 * Minimal lifecycle DAO for [SyncPushLifecycleEntity].
 */
@Dao
public interface SyncPushLifecycleDao {
    /**
     * A row that breaks a table constraint makes the insert throw.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    public suspend fun insert(entity: SyncPushLifecycleEntity)

    /**
     * Returns the number of rows updated, which is 0 when no row has the entity's key.
     */
    @Update
    public suspend fun update(entity: SyncPushLifecycleEntity): Int

    /**
     * Returns the number of rows deleted, which is 0 for an unknown id.
     */
    @Query("DELETE FROM sync_push_lifecycles WHERE id = :id")
    public suspend fun deleteById(id: UUID): Int

    /**
     * Ordered by id for a stable order; the table keeps no creation time.
     */
    @Query(
        "SELECT * FROM sync_push_lifecycles ORDER BY id ASC",
    )
    public suspend fun getAll(): List<SyncPushLifecycleEntity>

    /**
     * Returns how many rows were removed.
     */
    @Query("DELETE FROM sync_push_lifecycles")
    public suspend fun deleteAll(): Int
}
