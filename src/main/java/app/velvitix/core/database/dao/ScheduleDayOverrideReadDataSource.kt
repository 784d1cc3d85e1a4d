/*
 * Read interface for day override entities, exposed as flows: one lists a work schedule's
 * overrides between an inclusive start date string and an exclusive end date string, and one
 * returns a single override looked up by id.
 */
package app.velvitix.core.database.dao

import app.velvitix.core.database.entity.ScheduleDayOverrideEntity

import java.util.UUID

import kotlinx.coroutines.flow.Flow

interface ScheduleDayOverrideReadDataSource {
    fun observeActiveInDateRange(
        workScheduleId: UUID,
        startLocalDateInclusive: String,
        endLocalDateExclusive: String
    ): Flow<List<ScheduleDayOverrideEntity>>

    fun observeById(id: UUID): Flow<ScheduleDayOverrideEntity?>
}
