/*
 * Moves an instant back by the maximum appointment duration, giving the earliest start an
 * appointment overlapping that instant can have, or null when the result falls outside Instant's
 * range.
 */
package app.velvitix.feature.today.data

import app.velvitix.core.domain.DomainValueLimits
import java.time.DateTimeException
import java.time.Instant

// Maximum appointment duration is seven days (10 080 minutes).
internal fun Instant.minusMaximumAppointmentDurationOrNull(): Instant? {
    // Both exceptions become null, so callers treat overflow as an invalid window.
    return try {
        minusSeconds(DomainValueLimits.MAX_DURATION_MINUTES * SECONDS_PER_MINUTE)
    } catch (e: DateTimeException) {
        null
    } catch (e: ArithmeticException) {
        null
    }
}

private const val SECONDS_PER_MINUTE = 60L
