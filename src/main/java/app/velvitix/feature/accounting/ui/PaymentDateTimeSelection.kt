/*
 * Rebuilds a payment instant after a date or time pick, keeping the other half from the current
 * instant in the given zone. Returns null when the java.time conversion throws.
 */
package app.velvitix.feature.accounting.ui

import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

object PaymentDateTimeSelection {
    fun selectDateOrNull(current: Instant, date: LocalDate, zoneId: ZoneId): Instant? = runCatchingDateTime {
        LocalDateTime.of(date, current.atZone(zoneId).toLocalTime()).atZone(zoneId).toInstant()
    }

    fun selectTimeOrNull(current: Instant, time: LocalTime, zoneId: ZoneId): Instant? = runCatchingDateTime {
        // Drops seconds and nanos, so 14:30:45.5 becomes 14:30.
        val normalized = time.withSecond(0).withNano(0)
        LocalDateTime.of(current.atZone(zoneId).toLocalDate(), normalized).atZone(zoneId).toInstant()
    }

    private inline fun runCatchingDateTime(block: () -> Instant): Instant? = try {
        block()
    } catch (_: DateTimeException) {
        null
    } catch (_: ArithmeticException) {
        null
    }
}
