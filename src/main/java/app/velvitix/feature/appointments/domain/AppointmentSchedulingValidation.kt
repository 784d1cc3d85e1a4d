/*
 * Accepts an appointment interval only when both its start and exclusive end convert exactly to
 * epoch milliseconds; otherwise the caller gets null.
 */
package app.velvitix.feature.appointments.domain

import app.velvitix.core.domain.time.DomainTime
import app.velvitix.core.domain.time.InstantInterval
import java.time.Instant

object AppointmentSchedulingValidation {

    /**
     * Returns a half-open interval that can be represented by Android Room's Long timestamps.
     */
    fun candidateIntervalOrNull(startsAt: Instant, durationMinutes: Int): InstantInterval? {
        val interval = DomainTime.appointmentIntervalOrNull(startsAt, durationMinutes) ?: return null
        startsAt.roomEpochMillisOrNull() ?: return null
        interval.endExclusive.roomEpochMillisOrNull() ?: return null
        return interval
    }

    private fun Instant.roomEpochMillisOrNull(): Long? =
        try {
            val persistedMillisecond = toEpochMilli()
            // toEpochMilli drops sub-millisecond nanos, so an instant carrying them fails this
            // round-trip equality, and overflow throws and is caught below.
            if (Instant.ofEpochMilli(persistedMillisecond) == this) persistedMillisecond else null
        } catch (_: ArithmeticException) {
            null
        }
}
