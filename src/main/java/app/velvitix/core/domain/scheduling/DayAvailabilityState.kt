/*
 * Outcome of a day's availability calculation, from unconfigured to finished.
 */
package app.velvitix.core.domain.scheduling

enum class DayAvailabilityState {
    UNCONFIGURED,
    DAY_OFF,
    AVAILABLE,
    FULLY_BOOKED,
    FINISHED
}
