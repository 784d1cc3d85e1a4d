/*
 * Declares suspending read, insert and update operations on stored SyncStoreStateEntity rows, with
 * update returning a row count.
 */
package app.velvitix.core.database.dao

import app.velvitix.core.database.entity.SyncStoreStateEntity

public interface SyncStoreStateDao {
  public suspend fun getAll(): List<SyncStoreStateEntity>

  public suspend fun insert(entity: SyncStoreStateEntity)

  public suspend fun update(entity: SyncStoreStateEntity): Int
}
