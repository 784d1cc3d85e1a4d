/*
 * Holds a reminder time of day as minutes past midnight, accepted only from 0 to 1439, and derives
 * the hour and minute from that value.
 */
package app.velvitix.feature.reminders.domain

data class AppointmentReminderTime(
    val minuteOfDay: Int,
) {
    init {
        require(isValidMinuteOfDay(minuteOfDay)) {
            "minuteOfDay must be in 0 until $MINUTES_PER_DAY"
        }
    }

    /**
     * For example, 1230 gives hour 20 and minute 30.
     */
    val hour: Int get() = minuteOfDay / MINUTES_PER_HOUR
    val minute: Int get() = minuteOfDay % MINUTES_PER_HOUR

    companion object {
        const val MINUTES_PER_DAY = 24 * 60
        const val MINUTES_PER_HOUR = 60
        /**
         * 20 × 60 = 1200 minutes, which is 20:00.
         */
        val DEFAULT = AppointmentReminderTime(minuteOfDay = 20 * MINUTES_PER_HOUR)

        /**
         * Returns null instead of throwing for out-of-range input such as -1 or 1440.
         */
        fun createOrNull(minuteOfDay: Int): AppointmentReminderTime? =
            minuteOfDay.takeIf(::isValidMinuteOfDay)?.let(::AppointmentReminderTime)

        fun isValidMinuteOfDay(value: Int): Boolean = value in 0 until MINUTES_PER_DAY
    }
}
