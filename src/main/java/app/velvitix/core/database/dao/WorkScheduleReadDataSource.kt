/*
 * Read-only access to work schedule rows as flows: a single row by id, and a list of active
 * candidates.
 */
package app.velvitix.core.database.dao

import app.velvitix.core.database.entity.WorkScheduleEntity
import java.util.UUID
import kotlinx.coroutines.flow.Flow

interface WorkScheduleReadDataSource {
    fun observeById(id: UUID): Flow<WorkScheduleEntity?>

    fun observeActiveCandidates(): Flow<List<WorkScheduleEntity>>
}
