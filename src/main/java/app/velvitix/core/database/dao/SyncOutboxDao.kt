/*
 * Declares Room access to the sync outbox. A PENDING entry counts as unmarked while batch_id is
 * NULL and as marked once batch_id is set. clearBatchMarkers turns every entry of one batch back
 * into unmarked. Lookups order by mutation_seq, then created_at, then id.
 */
package app.velvitix.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import app.velvitix.core.database.entity.SyncOutboxEntryEntity

import java.util.UUID

@Dao
public interface SyncOutboxDao {
  @Insert(onConflict = OnConflictStrategy.ABORT)
  public suspend fun insert(entity: SyncOutboxEntryEntity)

  /**
   * Returns the first row of this ordering, meaning the lowest mutation_seq for that entity, or
   * null when none is unmarked.
   */
  @Query("""
    SELECT * FROM sync_outbox
        WHERE state = 'PENDING'
          AND batch_id IS NULL
          AND position_entity_type = :entityType
          AND position_entity_id = :entityId
        ORDER BY mutation_seq ASC, created_at ASC, id ASC
    """)
  public suspend fun getPending(entityType: String, entityId: UUID):
      SyncOutboxEntryEntity?

  @Update(onConflict = OnConflictStrategy.ABORT)
  public suspend fun update(entity: SyncOutboxEntryEntity): Int

  /**
   * Marked pending entries are excluded from this count.
   */
  @Query("SELECT COUNT(*) FROM sync_outbox WHERE state = 'PENDING' AND batch_id IS NULL")
  public suspend fun countPending(): Int

  // An entry is marked once it has been assigned to a push batch.
  @Query("""
    SELECT * FROM sync_outbox
        WHERE state = 'PENDING'
          AND batch_id IS NOT NULL
          AND position_entity_type = :entityType
          AND position_entity_id = :entityId
        ORDER BY mutation_seq ASC, created_at ASC, id ASC
    """)
  /**
   * Same ordering as getPending, restricted to entries already carrying a batch_id.
   */
  public suspend fun getMarked(entityType: String, entityId: UUID):
      SyncOutboxEntryEntity?

  @Query("SELECT * FROM sync_outbox ORDER BY mutation_seq ASC, created_at ASC, id ASC")
  public suspend fun getAll(): List<SyncOutboxEntryEntity>

  /**
   * The argument goes through the same UUID conversion as stored ids, so it matches only an exact
   * id.
   */
  @Query("SELECT * FROM sync_outbox WHERE id = :id")
  public suspend fun getById(id: UUID): SyncOutboxEntryEntity?

  @Query("UPDATE sync_outbox SET batch_id = NULL WHERE batch_id = :batchId")
  public suspend fun clearBatchMarkers(batchId: UUID): Int

  @Query("DELETE FROM sync_outbox WHERE id IN (:ids)")
  public suspend fun deleteByIds(ids: List<UUID>): Int

  @Query("DELETE FROM sync_outbox")
  public suspend fun deleteAll(): Unit
}
