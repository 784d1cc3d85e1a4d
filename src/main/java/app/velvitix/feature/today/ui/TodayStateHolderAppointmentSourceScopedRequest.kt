package app.velvitix.feature.today.ui

import app.velvitix.feature.today.domain.TodayAppointmentScope

/**
 * Pairs an appointment scope with its request id, both passed through unchanged.
 */
private suspend fun appointmentScopedRequest(
    scope: TodayAppointmentScope,
    requestId: Long,
): TodayStateHolder.ScopedRequest =
    TodayStateHolder.ScopedRequest(
        scope,
        requestId,
    )
