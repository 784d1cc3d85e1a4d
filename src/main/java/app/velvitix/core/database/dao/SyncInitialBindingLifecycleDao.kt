/*
 * Declares Room access to sync_initial_binding_lifecycle rows: insert, read all, update, and
 * delete by id or entirely. Insert and update use ABORT, so a conflict throws. Update and deletes
 * return affected row counts, 0 when nothing matched.
 */
package app.velvitix.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import app.velvitix.core.database.entity.SyncInitialBindingLifecycleEntity

import java.util.UUID

@Dao
public interface SyncInitialBindingLifecycleDao {
  @Insert(onConflict = OnConflictStrategy.ABORT)
  public suspend fun insert(entity: SyncInitialBindingLifecycleEntity)

  /**
   * No ORDER BY, so callers must not rely on row order.
   */
  @Query("SELECT * FROM sync_initial_binding_lifecycle")
  public suspend fun getAll(): List<SyncInitialBindingLifecycleEntity>

  @Update(onConflict = OnConflictStrategy.ABORT)
  public suspend fun update(entity: SyncInitialBindingLifecycleEntity): Int

  @Query("DELETE FROM sync_initial_binding_lifecycle WHERE id = :id")
  public suspend fun deleteById(id: UUID): Int

  @Query("DELETE FROM sync_initial_binding_lifecycle")
  public suspend fun deleteAll(): Int
}
