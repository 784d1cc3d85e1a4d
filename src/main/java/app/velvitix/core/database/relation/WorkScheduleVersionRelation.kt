/*
 * Groups one schedule version with its interval rows; WorkScheduleGraphRelation holds a list of
 * these for each schedule.
 */
package app.velvitix.core.database.relation

import app.velvitix.core.database.entity.WorkScheduleIntervalEntity
import app.velvitix.core.database.entity.WorkScheduleVersionEntity

data class WorkScheduleVersionRelation(
    val version: WorkScheduleVersionEntity,
    val intervals: List<WorkScheduleIntervalEntity>,
)
