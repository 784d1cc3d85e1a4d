package app.velvitix.core.presentation.appointment

import kotlin.ranges.coerceAtLeast

/** Форматирует длительность в минутах как "N ч M мин"; отрицательные значения считаются нулём. */
object AppointmentDurationText {
    private const val MINUTES_PER_HOUR = 60L

    fun title(minutes: Int): String = title(minutes.toLong())

    fun title(minutes: Long): String {
        // Example: 125 gives "2 ч 5 мин", 120 gives "2 ч", and 0 or any negative value gives "0
        // мин".
        val resolved = minutes.coerceAtLeast(0L)
        val hours = resolved / MINUTES_PER_HOUR
        val restMinutes = resolved % MINUTES_PER_HOUR
        return when {
            hours == 0L -> "$restMinutes мин"
            restMinutes == 0L -> "$hours ч"
            else -> "$hours ч $restMinutes мин"
        }
    }
}
