/*
 * Emits a Loading update for the given appointment scope and suspends until the collector accepts
 * it.
 */
package app.velvitix.feature.today.ui

import app.velvitix.feature.today.data.TodayAppointmentReadSnapshot
import app.velvitix.feature.today.domain.TodayAppointmentScope

import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<SourceUpdate<TodayAppointmentReadSnapshot>>.emitAppointmentLoading(
    scope: TodayAppointmentScope,
) {
    emit(
        SourceUpdate.Loading(
            scope,
        ),
    )
}
