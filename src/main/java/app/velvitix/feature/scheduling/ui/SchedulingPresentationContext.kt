/*
 * Pairs a locale with whether times use the 24-hour clock.
 */
package app.velvitix.feature.scheduling.ui

import java.util.Locale

internal data class SchedulingPresentationContext(
    val locale: Locale,
    val is24Hour: Boolean,
)
