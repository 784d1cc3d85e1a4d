/*
 * Pairs one day-override row with its interval rows, so both can be read together as a single
 * value.
 */
package app.velvitix.core.database.relation

import app.velvitix.core.database.entity.ScheduleDayOverrideEntity
import app.velvitix.core.database.entity.ScheduleDayOverrideIntervalEntity

data class ScheduleDayOverrideRelation(
    val dayOverride: ScheduleDayOverrideEntity,
    val intervals: List<ScheduleDayOverrideIntervalEntity>,
)
