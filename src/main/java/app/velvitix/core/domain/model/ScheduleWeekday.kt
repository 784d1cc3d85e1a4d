/*
 * Lists weekdays with their stored string and a Monday-first sortIndex from 0 to 6. fromRawValue
 * matches only the exact lowercase string and returns null for any other.
 */
package app.velvitix.core.domain.model

enum class ScheduleWeekday(
    val rawValue: String,
    val sortIndex: Int,
) {
    MONDAY("monday", 0),
    TUESDAY("tuesday", 1),
    WEDNESDAY("wednesday", 2),
    THURSDAY("thursday", 3),
    FRIDAY("friday", 4),
    SATURDAY("saturday", 5),
    SUNDAY("sunday", 6);

    companion object {
        private val valuesByRawValue = values().associateBy(ScheduleWeekday::rawValue)

        fun fromRawValue(rawValue: String): ScheduleWeekday? = valuesByRawValue[rawValue]
    }
}
