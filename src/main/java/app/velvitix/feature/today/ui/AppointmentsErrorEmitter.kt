/*
 * Turns a failure while reading appointments into a scoped Error update on the flow, and rethrows
 * anything that is not an ordinary exception.
 */
package app.velvitix.feature.today.ui

import app.velvitix.feature.today.data.TodayAppointmentReadSnapshot
import app.velvitix.feature.today.domain.TodayAppointmentScope

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<SourceUpdate<TodayAppointmentReadSnapshot>>.emitAppointmentError(
    error: Throwable,
    scope: TodayAppointmentScope,
) {
    // Checked first because CancellationException is itself an Exception, and catching it as an
    // Error would swallow coroutine cancellation.
    if (error is CancellationException) {
        throw error
    }
    if (error is Exception) {
        emit(
            SourceUpdate.Error(
                scope,
            ),
        )
        return
    }
    throw error
}
