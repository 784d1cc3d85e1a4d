/*
 * Declares Room access to the services table: abort-on-conflict insert and update, lookup by id
 * both one-shot and as a Flow, and two observed lists split by whether archived_at is set.
 */
package app.velvitix.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import app.velvitix.core.database.entity.ServiceEntity
import kotlinx.coroutines.flow.Flow
import java.util.UUID

/**
 * Active services have null `archived_at`; archived services have a non-null `archived_at`.
 */
@Dao
interface ServiceDao {
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entity: ServiceEntity)

    /**
     * Returns the number of rows changed, so zero means no stored row had the entity's id.
     */
    @Update(onConflict = OnConflictStrategy.ABORT)
    suspend fun update(entity: ServiceEntity): Int

    @Query("SELECT * FROM services WHERE id = :id LIMIT 1")
    suspend fun getById(id: UUID): ServiceEntity?

    @Query("SELECT * FROM services WHERE id = :id LIMIT 1")
    fun observeById(id: UUID): Flow<ServiceEntity?>

    /**
     * Ties on title fall back to creation time and then id, so services that share a title keep a
     * fixed order from one emission to the next.
     */
    @Query("""
        SELECT * FROM services
        WHERE archived_at IS NULL
        ORDER BY title ASC, created_at ASC, id ASC
        """)
    fun observeActive(): Flow<List<ServiceEntity>>

    @Query("""
        SELECT * FROM services
        WHERE archived_at IS NOT NULL
        ORDER BY title ASC, created_at ASC, id ASC
        """)
    fun observeArchived(): Flow<List<ServiceEntity>>
}
