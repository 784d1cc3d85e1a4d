/*
 * Rounds an instant up to a whole minute in a zone, or returns null when that fails.
 */
package app.velvitix.feature.appointments.data

import java.time.DateTimeException
import java.time.Instant
import java.time.ZoneId

internal object AppointmentPlannerTimeRules {
    fun ceilingToMinuteOrNull(
        value: Instant,
        zoneId: ZoneId,
    ): Instant? {
        return try {
            val truncated = value.atZone(zoneId).withSecond(0).withNano(0)
            // An instant already on a minute stays as it is; 10:04:30 becomes 10:05:00.
            if (truncated.toInstant() == value) value else truncated.plusMinutes(1).toInstant()
        } catch (_: DateTimeException) {
            null
        } catch (_: ArithmeticException) {
            null
        }
    }
}
