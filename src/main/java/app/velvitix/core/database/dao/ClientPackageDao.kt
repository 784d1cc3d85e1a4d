/*
 * Reads and writes client package rows. It offers per-client lists, either as a Flow newest first
 * or as a one-shot read oldest first, lookups by one or several ids, and a whole-table read. Every
 * ordered query uses id as its last sort key.
 */
package app.velvitix.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import app.velvitix.core.database.entity.ClientPackageEntity
import kotlinx.coroutines.flow.Flow
import java.util.UUID

@Dao
interface ClientPackageDao {
    @Query("SELECT * FROM accounting_client_packages WHERE client_id = :clientId ORDER BY purchased_at DESC, id DESC")
    fun observeForClient(clientId: UUID): Flow<List<ClientPackageEntity>>

    @Query("SELECT * FROM accounting_client_packages WHERE id = :id")
    suspend fun getById(id: UUID): ClientPackageEntity?

    @Query("SELECT * FROM accounting_client_packages WHERE id IN (:ids)")
    suspend fun getByIds(ids: List<UUID>): List<ClientPackageEntity>

    /**
     * Sorting by client_id first groups each client's packages together, oldest purchase first, so
     * a caller can walk them client by client.
     */
    @Query("SELECT * FROM accounting_client_packages ORDER BY client_id, purchased_at, id")
    suspend fun getAllForAccountingOverview(): List<ClientPackageEntity>

    @Query("SELECT * FROM accounting_client_packages WHERE client_id = :clientId ORDER BY purchased_at, id")
    suspend fun getForClient(clientId: UUID): List<ClientPackageEntity>

    @Query("SELECT * FROM accounting_client_packages WHERE id = :id")
    fun observeById(id: UUID): Flow<ClientPackageEntity?>

    @Insert
    suspend fun insert(entity: ClientPackageEntity)

    @Update
    suspend fun update(entity: ClientPackageEntity): Int
}
