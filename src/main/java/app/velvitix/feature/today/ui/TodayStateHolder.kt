package app.velvitix.feature.today.ui

import app.velvitix.feature.today.domain.TodayAppointmentScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Skips a scope equal to the one emitted just before.
 */
private fun Flow<TodayAppointmentScope>.distinctScopes(): Flow<TodayAppointmentScope> =
    distinctUntilChanged()
