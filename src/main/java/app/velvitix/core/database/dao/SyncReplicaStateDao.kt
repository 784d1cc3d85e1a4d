/*
 * Declares Room access to sync_replica_states: insert and update that abort on conflict, a full
 * listing ordered by account_id, and a delete of every row.
 */
package app.velvitix.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import app.velvitix.core.database.entity.SyncReplicaStateEntity

@Dao
interface SyncReplicaStateDao {

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entity: SyncReplicaStateEntity)

    /**
     * Returns the count of updated rows, which is 0 when no stored row has the entity's primary
     * key.
     */
    @Update(onConflict = OnConflictStrategy.ABORT)
    suspend fun update(entity: SyncReplicaStateEntity): Int

    @Query(
        """
        SELECT * FROM sync_replica_states
        ORDER BY account_id ASC
        """,
    )
    suspend fun getAll(): List<SyncReplicaStateEntity>

    @Query("DELETE FROM sync_replica_states")
    suspend fun deleteAll(): Int
}
