/*
 * Selects how the day is edited; the state holder removes the override for ORDINARY and saves one
 * otherwise.
 */
package app.velvitix.feature.scheduling.ui

enum class ScheduleDayOverrideMode {
    ORDINARY,
    CUSTOM_HOURS,
    DAY_OFF,
}
