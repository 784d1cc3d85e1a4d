package app.velvitix.core.domain.time

import app.velvitix.core.domain.CheckedArithmetic
import app.velvitix.core.domain.DomainValueLimits
import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * Вычисления с границами дней и интервалами записей.
 *
 * Если значение выходит за пределы диапазона `java.time`, функции возвращают
 * `null` или `false` вместо исключения.
 */
object DomainTime {
    /** Зона, в которой хранятся границы пакетного дня: UTC. */
    val PACKAGE_DAY_ZONE: ZoneId = ZoneOffset.UTC

    /** Начало суточного интервала в [PACKAGE_DAY_ZONE] или `null`, если вход выходит за границы `java.time`. */
    fun canonicalPackageDayOrNull(instant: Instant, zoneId: ZoneId): Instant? = try {
        // The calendar date is read in zoneId but anchored at UTC midnight. At 23:30 in a +03:00
        // zone, the result is midnight UTC of that local date, not of the UTC date.
        instant.atZone(zoneId).toLocalDate().atStartOfDay(PACKAGE_DAY_ZONE).toInstant()
    } catch (_: DateTimeException) {
        null
    } catch (_: ArithmeticException) {
        null
    }

    /** true, если [instant] уже является каноническим началом пакетного дня. */
    fun isCanonicalPackageDay(instant: Instant): Boolean =
        canonicalPackageDayOrNull(instant, PACKAGE_DAY_ZONE) == instant

    /** Полдень пакетного дня [packageDay] в зоне [zoneId] или `null`, если вход выходит за границы `java.time`. */
    fun localNoonOnPackageDayOrNull(packageDay: Instant, zoneId: ZoneId): Instant? = try {
        packageDay.atZone(PACKAGE_DAY_ZONE).toLocalDate().atTime(LocalTime.NOON).atZone(zoneId).toInstant()
    } catch (_: DateTimeException) {
        null
    } catch (_: ArithmeticException) {
        null
    }

    /**
     * Конец записи через [durationMinutes] минут после [startsAt] или `null`, если
     * длительность недопустима или результат выходит за границы `java.time`.
     */
    fun appointmentEndsAtOrNull(startsAt: Instant, durationMinutes: Int): Instant? {
        if (!DomainValueLimits.isValidDurationMinutes(durationMinutes)) return null
        // Minutes become seconds, so 90 minutes is 5400 seconds. A null from multiplyOrNull ends
        // the call with null instead of throwing.
        val seconds = CheckedArithmetic.multiplyOrNull(durationMinutes.toLong(), SECONDS_PER_MINUTE) ?: return null
        return try {
            startsAt.plusSeconds(seconds)
        } catch (_: DateTimeException) {
            null
        } catch (_: ArithmeticException) {
            null
        }
    }

    fun appointmentIntervalOrNull(startsAt: Instant, durationMinutes: Int): InstantInterval? {
        val endsAt = appointmentEndsAtOrNull(startsAt, durationMinutes) ?: return null
        return InstantInterval(startsAt, endsAt)
    }

    /** Суточный интервал календарного дня в [zoneId], в который входит [instant]. */
    fun calendarDayIntervalContainingOrNull(instant: Instant, zoneId: ZoneId): InstantInterval? = try {
        // The end is the next local midnight, not start plus 24 hours, so a day with an offset
        // change spans 23 or 25 hours.
        val localDate = instant.atZone(zoneId).toLocalDate()
        InstantInterval(
            localDate.atStartOfDay(zoneId).toInstant(),
            localDate.plusDays(1).atStartOfDay(zoneId).toInstant(),
        )
    } catch (_: DateTimeException) {
        null
    } catch (_: ArithmeticException) {
        null
    }

    /** true, если даты не образуют обратного диапазона; совпадающие даты допустимы. */
    fun isValidInclusiveCalendarDayRange(startsAt: Instant?, expiresAt: Instant?, zoneId: ZoneId): Boolean {
        // Inside let, `return false` exits the whole function. A bound that cannot be converted
        // makes the range invalid, while a null bound means unbounded.
        val from = startsAt?.let { localDateOrNull(it, zoneId) ?: return false }
        val to = expiresAt?.let { localDateOrNull(it, zoneId) ?: return false }
        return from == null || to == null || !to.isBefore(from)
    }

    /**
     * true, если календарная дата [instant] лежит в диапазоне [startsAt]..[expiresAt] включительно.
     */
    fun isWithinInclusiveCalendarDayRange(
        instant: Instant,
        startsAt: Instant?,
        expiresAt: Instant?,
        zoneId: ZoneId,
    ): Boolean {
        val localDate = localDateOrNull(instant, zoneId) ?: return false
        val from = startsAt?.let { localDateOrNull(it, zoneId) ?: return false }
        val to = expiresAt?.let { localDateOrNull(it, zoneId) ?: return false }
        // Only local dates are compared, so an expiresAt of 00:01 still admits every instant of
        // that day.
        return (from == null || !localDate.isBefore(from)) &&
            (to == null || !localDate.isAfter(to))
    }

    private fun localDateOrNull(instant: Instant, zoneId: ZoneId): LocalDate? = try {
        instant.atZone(zoneId).toLocalDate()
    } catch (_: DateTimeException) {
        null
    } catch (_: ArithmeticException) {
        null
    }

    private const val SECONDS_PER_MINUTE = 60L
}
