/*
 * Maps each override kind to the string stored for it. fromRawValue returns null for an unknown or
 * differently cased string.
 */
package app.velvitix.core.domain.model

enum class ScheduleDayOverrideKind(val rawValue: String) {
    DAY_OFF("dayOff"),
    CUSTOM_HOURS("customHours");

    companion object {
        private val valuesByRawValue = values().associateBy(ScheduleDayOverrideKind::rawValue)

        fun fromRawValue(rawValue: String): ScheduleDayOverrideKind? = valuesByRawValue[rawValue]
    }
}
