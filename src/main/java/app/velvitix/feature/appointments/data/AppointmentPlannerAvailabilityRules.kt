/*
 * Sets the sizes for the chunked availability search: 60-day windows, advanced 51 days,
 * overlapping by 9.
 */
package app.velvitix.feature.appointments.data

internal object AppointmentPlannerAvailabilityRules {
    val TRAILING_CONTEXT_DAYS: Int = 10 - 1
    val SEARCH_CHUNK_DAYS: Int = 60
    val SEARCH_CHUNK_STEP: Int = SEARCH_CHUNK_DAYS - TRAILING_CONTEXT_DAYS
}
