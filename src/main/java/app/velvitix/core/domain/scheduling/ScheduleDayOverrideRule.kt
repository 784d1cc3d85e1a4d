/*
 * Describes how an override changes a day: fully off or custom hours.
 */
package app.velvitix.core.domain.scheduling

sealed interface ScheduleDayOverrideRule {
    data object DayOff : ScheduleDayOverrideRule

    data class CustomHours(val ranges: List<LocalTimeRange>) : ScheduleDayOverrideRule
}
