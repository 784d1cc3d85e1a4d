/*
 * Reads and writes client rows. The three list observers split clients by whether archived_at is
 * set, and each list uses id as its final tiebreaker, so clients with equal names keep a fixed
 * order.
 */
package app.velvitix.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import app.velvitix.core.database.entity.ClientEntity
import kotlinx.coroutines.flow.Flow
import java.util.UUID

@Dao
interface ClientDao {
    /**
     * archived_at IS NOT NULL is 0 for active rows and 1 for archived rows, so active clients come
     * first. LOWER makes the name sort ignore letter case.
     */
    @Query("SELECT * FROM crm_clients ORDER BY archived_at IS NOT NULL, LOWER(display_name), id")
    fun observeAll(): Flow<List<ClientEntity>>

    @Query("SELECT * FROM crm_clients WHERE archived_at IS NULL ORDER BY LOWER(display_name), id")
    fun observeActive(): Flow<List<ClientEntity>>

    @Query("SELECT * FROM crm_clients WHERE archived_at IS NOT NULL ORDER BY archived_at DESC, id")
    fun observeArchived(): Flow<List<ClientEntity>>

    @Query("SELECT * FROM crm_clients WHERE id = :id")
    suspend fun getById(id: UUID): ClientEntity?

    @Query("SELECT * FROM crm_clients WHERE id IN (:ids)")
    suspend fun getByIds(ids: List<UUID>): List<ClientEntity>

    @Query("SELECT * FROM crm_clients WHERE id = :id")
    fun observeById(id: UUID): Flow<ClientEntity?>

    @Insert
    suspend fun insert(entity: ClientEntity)

    @Update
    suspend fun update(entity: ClientEntity): Int
}
