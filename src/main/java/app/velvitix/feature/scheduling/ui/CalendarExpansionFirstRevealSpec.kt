package app.velvitix.feature.scheduling.ui

/**
 * Timing and target progress for the calendar expansion first-reveal hint.
 */
data class CalendarExpansionFirstRevealSpec(
    val delayMillis: Long,
    val animationMillis: Int,
    val holdMillis: Long,
    val targetProgress: Float,
)
