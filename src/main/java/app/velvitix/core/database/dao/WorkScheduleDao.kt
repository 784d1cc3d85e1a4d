/*
 * Room DAO for the work_schedules table that implements the read, graph-read and transaction data
 * sources. Both insert paths end in the same ABORT insert: one first requires that no active
 * schedule exists, the other skips that check when applying sync. Every query except getAll keeps
 * only rows with status 'active'. All list queries group rows by master and specialization and put
 * the most recently updated row first within each group.
 */
package app.velvitix.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import app.velvitix.core.database.entity.WorkScheduleEntity
import app.velvitix.core.database.relation.WorkScheduleGraphRelation
import kotlinx.coroutines.flow.Flow
import java.util.UUID

/**
* DAO расписаний.
*/
@Dao
abstract class WorkScheduleDao : WorkScheduleReadDataSource, WorkScheduleGraphReadDataSource, WorkScheduleTransactionDataSource {
    /**
     * Сохраняет расписание при применении синхронизации, без проверки наличия активных расписаний.
     */
    suspend fun insertForSyncApplication(entity: WorkScheduleEntity) {
        // Inserts even when active schedules already exist; a duplicate primary key still throws
        // because of ABORT.
        insertUnchecked(entity)
    }

    override suspend fun insertIfNoActiveSchedule(entity: WorkScheduleEntity): Boolean {
        // Any active row at all blocks the insert, whatever its master or specialization. One
        // active schedule for another master still makes this return false.
        if (getActiveCandidates().isNotEmpty()) {
            return false
        }
        insertUnchecked(entity)
        return true
    }

    /**
     * On a key conflict, ABORT throws an exception instead of replacing or ignoring the existing
     * row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    protected abstract suspend fun insertUnchecked(entity: WorkScheduleEntity)
    /**
     * Returns the number of rows changed, which is 0 when no stored row has the entity's primary
     * key.
     */
    @Update suspend abstract override fun update(entity: WorkScheduleEntity): Int
    @Query("SELECT * FROM work_schedules WHERE id = :id LIMIT 1") abstract override fun observeById(id: UUID): Flow<WorkScheduleEntity?>
    @Query("SELECT * FROM work_schedules WHERE id = :id LIMIT 1") suspend abstract override fun getById(id: UUID): WorkScheduleEntity?
    @Transaction @Query(""" 
        SELECT * FROM work_schedules
        WHERE status = 'active'
        ORDER BY master_id, specialization_key, updated_at DESC
    """) abstract override fun observeActiveGraphCandidates(): Flow<List<WorkScheduleGraphRelation>>
    @Transaction @Query(""" 
        SELECT * FROM work_schedules
        WHERE status = 'active'
        ORDER BY master_id, specialization_key, updated_at DESC
    """) abstract suspend fun getActiveGraphCandidates(): List<WorkScheduleGraphRelation>
    @Query(""" 
        SELECT * FROM work_schedules
        WHERE status = 'active'
        ORDER BY master_id, specialization_key, updated_at DESC
    """) abstract override fun observeActiveCandidates(): Flow<List<WorkScheduleEntity>>
    @Query(""" 
        SELECT * FROM work_schedules
        WHERE status = 'active'
        ORDER BY master_id, specialization_key, updated_at DESC
    """) suspend abstract override fun getActiveCandidates(): List<WorkScheduleEntity>
    /**
     * Unlike the candidate queries, this one returns schedules of every status.
     */
    @Query(""" 
        SELECT * FROM work_schedules
        ORDER BY master_id, specialization_key, updated_at DESC
    """) suspend abstract fun getAll(): List<WorkScheduleEntity>
}
