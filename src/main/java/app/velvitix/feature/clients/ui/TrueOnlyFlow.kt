/*
 * Flow that re-emits only its upstream's true values, in order. It completes when the upstream
 * completes, and false values are dropped without reaching the collector.
 */
package app.velvitix.feature.clients.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TrueOnlyFlow(
    private val upstream: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect { value ->
            if (value) {
                collector.emit(value)
            }
        }
    }
}
