/*
 * Exposes only a stream of active schedule graphs, with no writes or lookups by id.
 */
package app.velvitix.core.database.dao

import app.velvitix.core.database.relation.WorkScheduleGraphRelation
import kotlinx.coroutines.flow.Flow

/**
 * Read-only активный граф расписаний.
 */
interface WorkScheduleGraphReadDataSource {
    fun observeActiveGraphCandidates(): Flow<List<WorkScheduleGraphRelation>>
}
