/*
 * Suspending one-shot reads and writes of work schedule rows, pairing the observable reads with a
 * conditional insert and an update.
 */
package app.velvitix.core.database.dao

import app.velvitix.core.database.entity.WorkScheduleEntity
import java.util.UUID

interface WorkScheduleTransactionDataSource {
    suspend fun getById(id: UUID): WorkScheduleEntity?

    suspend fun getActiveCandidates(): List<WorkScheduleEntity>

    suspend fun insertIfNoActiveSchedule(entity: WorkScheduleEntity): Boolean

    suspend fun update(entity: WorkScheduleEntity): Int
}
