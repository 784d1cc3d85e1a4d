/*
 * Serializes store writes and restores behind one mutex, using a generation number so that a write
 * admitted before a restore never runs after it. A write records the current generation and, once
 * it holds the mutex, runs only if the state is still Active with that generation. A restore goes
 * from pending to restoring, which adds one to the generation, and then to awaiting a root reset.
 * Until the committed restore's token is passed to acknowledgeRootReset, every write and restore
 * is rejected.
 */
package app.velvitix.core.data.transaction

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class VelvitixStoreWriteGate {
    private val operationMutex = Mutex()

    /**
     * Pre-incremented, so the first restore request gets id 1.
     */
    private var nextRestoreRequestId = 0L

    /**
     * Read and changed only inside synchronized(stateLock); the mutex orders operations but does
     * not guard this field.
     */
    private var state: State = State.Active(generation = 0)

    private val stateLock = Any()

    suspend fun <Value> runWrite(block: suspend () -> Value): StoreWriteGateResult<Value> {
        val ticket = synchronized(stateLock) {
            val activeState = state as? State.Active ?: return StoreWriteGateResult.Rejected
            WriteTicket(generation = activeState.generation)
        }

        return operationMutex.withLock {
            // A restore may have started while waiting for the lock.
            val enabled = synchronized(stateLock) {
                val activeState = state as? State.Active
                // Example: a ticket from generation 0 is rejected once a restore has moved the
                // state to Restoring, AwaitingRootReset or Active(1).
                activeState?.generation == ticket.generation
            }

            if (enabled) {
                StoreWriteGateResult.Completed(block())
            } else {
                StoreWriteGateResult.Rejected
            }
        }
    }

    suspend fun <Value> runRestore(block: suspend () -> Value): StoreRestoreGateResult<Value> {
        // Checked before any state change, so a cancelled caller leaves nothing pending.
        currentCoroutineContext().ensureActive()
        val request = synchronized(stateLock) {
            // Going pending before waiting for the mutex rejects new writes at once, and rejects
            // already queued writes when they reach it.
            val activeState = state as? State.Active ?: return StoreRestoreGateResult.Rejected
            RestoreRequest(
                id = ++nextRestoreRequestId,
                previousGeneration = activeState.generation,
            ).also { pendingRequest ->
                state = State.RestorePending(request = pendingRequest)
            }
        }

        try {
            return operationMutex.withLock {
                currentCoroutineContext().ensureActive()
                // Null, and so Rejected, unless this request is still pending; otherwise the
                // generation becomes previousGeneration + 1, for example 0 to 1.
                val generation = synchronized(stateLock) {
                    val pendingState = state as? State.RestorePending
                    if (pendingState?.request != request) {
                        return@synchronized null
                    }
                    (request.previousGeneration + 1).also { restoreGeneration ->
                        state = State.Restoring(
                            requestId = request.id,
                            generation = restoreGeneration,
                        )
                    }
                } ?: return StoreRestoreGateResult.Rejected

                // Once started, the restore runs to completion regardless of cancellation.
                withContext(NonCancellable) {
                    // Made before block runs and returned in Committed as the key for
                    // acknowledgeRootReset.
                    val rootResetToken = VelvitixRootResetToken.create()
                    try {
                        val value = block()
                        synchronized(stateLock) {
                            check(state == State.Restoring(request.id, generation))
                            state = State.AwaitingRootReset(
                                generation = generation,
                                token = rootResetToken,
                            )
                        }
                        StoreRestoreGateResult.Committed(value, rootResetToken)
                    } catch (throwable: Throwable) {
                        synchronized(stateLock) {
                            val restoringState = state as? State.Restoring
                            // A failed restore still leaves the new generation, so tickets taken
                            // before it keep being rejected.
                            if (
                                restoringState?.requestId == request.id &&
                                restoringState.generation == generation
                            ) {
                                state = State.Active(generation = generation)
                            }
                        }
                        throw throwable
                    }
                }
            }
        } finally {
            // Reverts a request that never got to start restoring.
            synchronized(stateLock) {
                // The state is still pending only if cancellation hit before the Restoring step,
                // for example while waiting for the mutex; reverting to the previous generation
                // keeps earlier write tickets valid.
                val pendingState = state as? State.RestorePending
                if (pendingState?.request == request) {
                    state = State.Active(generation = request.previousGeneration)
                }
            }
        }
    }

    /**
     * Returns false and changes nothing unless a root reset is awaited with an equal token.
     */
    fun acknowledgeRootReset(token: VelvitixRootResetToken): Boolean = synchronized(stateLock) {
        val pendingState = state as? State.AwaitingRootReset ?: return@synchronized false
        if (pendingState.token != token) {
            return@synchronized false
        }
        state = State.Active(generation = pendingState.generation)
        true
    }

    /**
     * Null in every state except AwaitingRootReset.
     */
    fun pendingRootResetToken(): VelvitixRootResetToken? = synchronized(stateLock) {
        (state as? State.AwaitingRootReset)?.token
    }

    private sealed interface State {
        data class Active(val generation: Long) : State

        data class RestorePending(val request: RestoreRequest) : State

        data class Restoring(val requestId: Long, val generation: Long) : State

        data class AwaitingRootReset(
            val generation: Long,
            val token: VelvitixRootResetToken,
        ) : State
    }

    private data class RestoreRequest(
        val id: Long,
        val previousGeneration: Long,
    )

    private data class WriteTicket(val generation: Long)
}
