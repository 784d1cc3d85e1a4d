/*
 * Bundles the appointment scope, current instant, locale and 24-hour clock choice for presenting
 * today.
 */
package app.velvitix.feature.today.ui

import app.velvitix.feature.today.domain.TodayAppointmentScope
import java.time.Instant
import java.util.Locale

data class TodayPresentationContext(
    val scope: TodayAppointmentScope,
    val now: Instant,
    val locale: Locale,
    val is24Hour: Boolean,
)
