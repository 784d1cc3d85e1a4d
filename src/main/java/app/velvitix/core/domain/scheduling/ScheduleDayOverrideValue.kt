/*
 * Creation goes only through createOrNull, because the constructor is private. It normalizes the
 * rule on the way in: a day off is kept as is, and custom hours are passed through
 * LocalTimeRange.union.
 */
package app.velvitix.core.domain.scheduling

import java.util.UUID

data class ScheduleDayOverrideValue private constructor(
    val id: UUID,
    val date: ScheduleDate,
    val rule: ScheduleDayOverrideRule,
) {
    companion object {
        fun createOrNull(
            id: UUID,
            date: ScheduleDate,
            rule: ScheduleDayOverrideRule,
        ): ScheduleDayOverrideValue? {
            val normalizedRule = when (rule) {
                ScheduleDayOverrideRule.DayOff -> ScheduleDayOverrideRule.DayOff
                is ScheduleDayOverrideRule.CustomHours -> {
                    val ranges = LocalTimeRange.union(rule.ranges)
                    // When the union has no ranges, the caller gets null rather than a
                    // custom-hours override with no hours.
                    if (ranges.isEmpty()) return null
                    ScheduleDayOverrideRule.CustomHours(ranges)
                }
            }

            return ScheduleDayOverrideValue(
                id = id,
                date = date,
                rule = normalizedRule,
            )
        }
    }
}
