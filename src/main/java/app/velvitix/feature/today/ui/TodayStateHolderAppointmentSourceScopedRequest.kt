package app.velvitix.feature.today.ui

import app.velvitix.feature.today.domain.TodayAppointmentScope

/**
 * Pairs an appointment scope with its retry generation, both passed through unchanged.
 */
private suspend fun appointmentScopedRequest(
    scope: TodayAppointmentScope,
    generation: Long,
): TodayStateHolder.ScopedRequest =
    TodayStateHolder.ScopedRequest(
        scope,
        generation,
    )
