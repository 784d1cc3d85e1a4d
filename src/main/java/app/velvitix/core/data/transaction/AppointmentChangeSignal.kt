/*
 * Sends a change notice that carries no data to whoever is collecting. Publishing never suspends,
 * and a notice published while nobody collects is lost.
 */
package app.velvitix.core.data.transaction

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

internal class AppointmentChangeSignal {
    private val signals = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    val changes: Flow<Unit> = signals.asSharedFlow()

    fun publish() {
        // With one extra slot and DROP_OLDEST, tryEmit always succeeds, so a slow collector sees
        // at most one pending notice, not every publish.
        signals.tryEmit(Unit)
    }
}
