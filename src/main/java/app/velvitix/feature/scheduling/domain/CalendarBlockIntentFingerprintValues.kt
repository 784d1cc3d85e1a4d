/*
 * Mirrors the block input fields; as a data class, equal values give equal instances and hash
 * codes.
 */
package app.velvitix.feature.scheduling.domain

import java.time.Instant

data class CalendarBlockIntentFingerprintValues(
    val title: String,
    val note: String?,
    val startsAt: Instant,
    val endsAt: Instant,
    val isAllDay: Boolean,
    val timeZoneIdentifier: String,
)
