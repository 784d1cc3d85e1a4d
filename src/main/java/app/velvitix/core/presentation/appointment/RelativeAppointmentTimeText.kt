/*
 * Builds Russian phrases for time until or since an appointment from two instants. The minute
 * count is formatted by AppointmentDurationText. Intervals in reverse order count as zero.
 */
package app.velvitix.core.presentation.appointment

import java.time.Duration
import java.time.Instant
import kotlin.ranges.coerceAtLeast

/**
 * Относительное время записи: "через ...", "... назад", "только что".
 */
object RelativeAppointmentTimeText {
    private const val SECONDS_PER_MINUTE = 60L
    private val ONE_MINUTE = Duration.ofMinutes(1)

    /**
     * Partial minutes round up, so 90 seconds gives 1 + 1 = 2 and reads "через 2 мин".
     */
    fun remaining(until: Instant, from: Instant): String {
        val remaining = nonNegativeDuration(from, until)
        return if (remaining < ONE_MINUTE) {
            "меньше чем через минуту"
        } else {
            // Неполная минута округляется вверх.
            val minutes = remaining.seconds / SECONDS_PER_MINUTE +
                if ((remaining.seconds % SECONDS_PER_MINUTE != 0L) || remaining.nano != 0) 1 else 0
            "через ${AppointmentDurationText.title(minutes)}"
        }
    }

    fun remainingSentence(until: Instant, from: Instant): String {
        return remaining(until, from).replaceFirstChar { it.uppercaseChar() }
    }

    /**
     * Unlike remaining, this truncates, so 119 seconds gives 1 and reads "1 мин назад".
     */
    fun elapsed(since: Instant, now: Instant): String {
        val elapsed = nonNegativeDuration(since, now)
        return if (elapsed < ONE_MINUTE) {
            "только что"
        } else {
            val minutes = (elapsed.seconds / SECONDS_PER_MINUTE).coerceAtLeast(1)
            "${AppointmentDurationText.title(minutes)} назад"
        }
    }

    /**
     * A reversed pair gives zero, and an interval too large for Duration becomes the largest
     * second count instead of throwing.
     */
    private fun nonNegativeDuration(start: Instant, end: Instant): Duration =
        try {
            Duration.between(start, end).takeIf { !it.isNegative } ?: Duration.ZERO
        } catch (e: ArithmeticException) {
            Duration.ofSeconds(Long.MAX_VALUE)
        }
}
