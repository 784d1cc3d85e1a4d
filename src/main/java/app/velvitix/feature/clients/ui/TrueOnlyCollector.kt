/*
 * Collector wrapper that forwards only true values to the downstream collector and silently drops
 * false ones.
 */
package app.velvitix.feature.clients.ui

import kotlinx.coroutines.flow.FlowCollector

private class TrueOnlyCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            downstream.emit(value)
        }
    }
}
