/*
 * Bundles a schedule with all its versions and day overrides, each of which carries its own
 * intervals.
 */
package app.velvitix.core.database.relation

import app.velvitix.core.database.entity.WorkScheduleEntity

data class WorkScheduleGraphRelation(
    val schedule: WorkScheduleEntity,
    val versions: List<WorkScheduleVersionRelation>,
    val dayOverrides: List<ScheduleDayOverrideRelation>,
)
