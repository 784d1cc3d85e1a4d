/*
 * Pairs a scheduling warning fingerprint with the appointment and calendar-block facts that
 * describe it.
 */
package app.velvitix.feature.scheduling.data

import app.velvitix.feature.scheduling.domain.SchedulingWarningFingerprint
import java.time.Instant

/**
 * Every field except warning defaults to null, so a caller fills in only what it knows.
 */
data class SchedulingWarningDetails(
    val warning: SchedulingWarningFingerprint,
    val appointmentClientName: String? = null,
    val appointmentStartsAt: Instant? = null,
    val appointmentEndsAt: Instant? = null,
    val calendarBlockTitle: String? = null,
    val calendarBlockStartsAt: Instant? = null,
    val calendarBlockEndsAt: Instant? = null,
    val calendarBlockIsAllDay: Boolean? = null,
)
