/*
 * Turns a seconds count into one whole amount in the largest fitting unit, for showing retry
 * waits.
 */
package app.velvitix.feature.account.ui

data class AccountRetryDelay(
    val unit: Unit,
    val value: Int,
) {
    enum class Unit {
        SECONDS,
        MINUTES,
        HOURS,
        DAYS,
    }

    companion object {
        /**
         * Negative input becomes 0, and each step drops the remainder; for example, 7,199 seconds
         * gives 119 minutes, then 1 HOURS, and 90,000 seconds gives 25 hours, then 1 DAYS.
         */
        fun of(seconds: Int): AccountRetryDelay {
            val bounded = seconds.coerceAtLeast(0)
            if (bounded < 60) return AccountRetryDelay(Unit.SECONDS, bounded)
            val minutes = bounded / 60
            if (minutes < 60) return AccountRetryDelay(Unit.MINUTES, minutes)
            val hours = minutes / 60
            if (hours < 24) return AccountRetryDelay(Unit.HOURS, hours)
            return AccountRetryDelay(Unit.DAYS, hours / 24)
        }
    }
}
