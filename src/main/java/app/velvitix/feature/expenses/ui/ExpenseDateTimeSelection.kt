/*
 * Replaces either the date or the time of day of an Instant as seen in a zone, keeps the other
 * part, and yields null when java.time rejects the result.
 */
package app.velvitix.feature.expenses.ui

import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

internal object ExpenseDateTimeSelection {
    fun selectDateOrNull(current: Instant, date: LocalDate, zoneId: ZoneId): Instant? =
        runCatchingDateTime {
            LocalDateTime.of(date, current.atZone(zoneId).toLocalTime())
                .atZone(zoneId)
                .toInstant()
        }

    fun selectTimeOrNull(current: Instant, time: LocalTime, zoneId: ZoneId): Instant? =
        runCatchingDateTime {
            LocalDateTime.of(
                current.atZone(zoneId).toLocalDate(),
                time.withSecond(0).withNano(0),
            )
                .atZone(zoneId)
                .toInstant()
        }

    /**
     * Only these two exception types become null; any other propagates.
     */
    private inline fun runCatchingDateTime(block: () -> Instant): Instant? =
        try {
            block()
        } catch (_: DateTimeException) {
            null
        } catch (_: ArithmeticException) {
            null
        }
}
