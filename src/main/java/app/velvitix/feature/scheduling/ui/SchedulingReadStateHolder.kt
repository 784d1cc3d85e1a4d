/*
 * Turns the active work schedule snapshot query into a StateFlow of Loading, Ready or Error for
 * the UI. A generation counter drives flatMapLatest, so each retry cancels the running query
 * collection and starts a new one that first emits Loading. Sharing is eager, so the query starts
 * as soon as the holder is constructed, not when the first subscriber arrives.
 */
package app.velvitix.feature.scheduling.ui

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.feature.scheduling.data.SchedulingQueries
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import java.util.concurrent.CancellationException

class SchedulingReadStateHolder(
    schedulingQueries: SchedulingQueries,
    coroutineScope: CoroutineScope,
) {
    // Bumped on every retry so that flatMapLatest restarts the snapshot query.
    private val retryGeneration = MutableStateFlow(0L)

    val state: StateFlow<SchedulingSnapshotState> =
        retryGeneration.flatMapLatest {
            schedulingQueries
                .observeActiveWorkScheduleSnapshot()
                .map { result ->
                    when (result) {
                        is EntityMappingResult.Success ->
                            SchedulingSnapshotState.Ready(result.value)
                        is EntityMappingResult.Failure ->
                            SchedulingSnapshotState.Error
                    }
                }.catch { error ->
                    if (error is CancellationException) throw error
                    // Only Exception subtypes become Error; Throwables such as OutOfMemoryError
                    // still propagate.
                    if (error !is Exception) throw error
                    emit(SchedulingSnapshotState.Error)
                }.onStart {
                    // Emits Loading again on each restart, because stateIn's initial value covers
                    // only the first collection.
                    emit(SchedulingSnapshotState.Loading)
                }
        }.stateIn(
            scope = coroutineScope,
            started = SharingStarted.Eagerly,
            initialValue = SchedulingSnapshotState.Loading,
        )

    fun retry() {
        // incrementExact throws instead of wrapping at Long.MAX_VALUE. Each new value differs from
        // the last, so the StateFlow emits and the query restarts.
        retryGeneration.update { generation -> Math.incrementExact(generation) }
    }
}
