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
     * Inserting an existing key throws instead of overwriting the row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    public suspend fun insert(entity: SyncPushLifecycleEntity)

    /**
     * Returns the number of rows changed, 0 if the entity's key matches no row.
     */
    @Update
    public suspend fun update(entity: SyncPushLifecycleEntity): Int

    @Query("DELETE FROM sync_push_lifecycle WHERE id = :id")
    public suspend fun deleteById(id: UUID): Int

    /**
     * Ties on created_at are broken by id for a stable order.
     */
    @Query(
        "SELECT * FROM sync_push_lifecycle ORDER BY created_at ASC, id ASC",
    )
    public suspend fun getAll(): List<SyncPushLifecycleEntity>

    @Query("DELETE FROM sync_push_lifecycle")
    public suspend fun deleteAll(): Int
}
