/*
 * Decides when a full sync runs, turning mutation, lifecycle, network, sign-in and manual events
 * into delayed or immediate runs, and publishes progress through the status flow. Event methods
 * take stateMutex before touching the private fields, and helpers ending in Locked assume that
 * lock is already held. Delayed triggers go through one replaceable scheduledRun timer, while runs
 * are chained through runTail so only one runFullSync executes at a time. Each run's outcome is
 * classified and written back to the fields, which then gate or schedule the next run.
 */
package app.velvitix.core.sync.trigger

import app.velvitix.core.sync.execution.SyncForegroundResult
import java.time.Clock
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class SyncAutoTriggerCoordinator(
    private val scope: CoroutineScope,
    private val clock: Clock,
    private val runFullSync: suspend () -> SyncForegroundResult,
    private val pendingChangeCount: suspend () -> Int,
    private val loadConflictBadge: suspend () -> SyncConflictBadge?,
    // Random jitter factor in [0.8, 1.2).
    private val jitterScale: () -> Double = {
        Math.random() * (SyncAutoTriggerPolicy.JITTER_MAX - SyncAutoTriggerPolicy.JITTER_MIN) + SyncAutoTriggerPolicy.JITTER_MIN
    }
) {
    // Every update copies the current snapshot while stateMutex is held, so concurrent updates to
    // different fields don't overwrite each other.
    private val mutableStatus = MutableStateFlow(SyncStatusSnapshot())
    val status: StateFlow<SyncStatusSnapshot> = mutableStatus.asStateFlow()

    // Guards every private var below; it is released around runFullSync, pendingChangeCount and
    // loadConflictBadge, so slow calls don't block incoming events.
    private val stateMutex = Mutex()
    // Last job in the run chain; each new run joins it first, so runs execute one after another in
    // the order they were enqueued.
    private var runTail: Job? = null
    // The single pending timer; scheduling a new one cancels it, so only the latest requested
    // delay fires.
    private var scheduledRun: Job? = null
    private var isAuthenticated = false
    private var requiresLogin = false
    private var clientOutdated = false
    private var suspendedForAction = false
    private var isActive = false
    private var failureCount = 0
    // Time of the first mutation in the current burst; cleared when a run starts, on
    // backgrounding, on sign-in changes and on manual runs, so the next mutation opens a new
    // window.
    private var debounceWindowStart: Instant? = null
    // Set after a transport failure; while non-null, mutations don't reschedule, so the retry
    // timer is not replaced by a debounce.
    private var backoffDeadline: Instant? = null
    private var lastNetworkEdgeAt: Instant? = null
    // Lets a network edge trigger a run with zero pending changes when the previous run failed on
    // transport.
    private var lastRunWasTransportFailure = false
    // Time suspendedForAction was last set; activation keeps the suspension only within
    // ACTION_REQUIRED_REPROBE of it.
    private var lastActionProbeAt: Instant? = null
    private var lastConflictRefreshAt: Instant? = null
    // The badge counts the union of these two sets, so an id present in both counts once.
    private var openServerConflictIds = emptySet<UUID>()
    private var pushRecordedConflictIds = emptySet<UUID>()
    private var unresolvedRejectionCount = 0

    // Called after a local change is stored; updates the pending count, then debounces an
    // automatic run.
    fun mutationDidPersist() {
        scope.launch {
            refreshPendingCount()
            stateMutex.withLock {
                // While signed out, suspended or backing off, the mutation only updates the count
                // and leaves any existing timer alone.
                if (!canRunAutomatically() || backoffDeadline != null) return@withLock
                val now = clock.instant()
                val start = debounceWindowStart ?: now.also { debounceWindowStart = it }
                // Each mutation pushes the run to MUTATION_DEBOUNCE after it, but never past
                // MUTATION_DEBOUNCE_CEILING after the window's first mutation, so a steady stream
                // of edits still syncs; the earlier of the two instants wins.
                val candidate = minOf(
                    now.plusMillis(SyncAutoTriggerPolicy.MUTATION_DEBOUNCE.inWholeMilliseconds),
                    start.plusMillis(SyncAutoTriggerPolicy.MUTATION_DEBOUNCE_CEILING.inWholeMilliseconds)
                )
                scheduleLocked(candidate.delayUntil())
            }
        }
    }

    // Foreground entry clears backoff and login suspension, then syncs at once or waits out the
    // minimum gap since the last success.
    fun appDidBecomeActive() {
        scope.launch {
            stateMutex.withLock {
                isActive = true
                failureCount = 0
                backoffDeadline = null
                requiresLogin = false
                // An action-required suspension survives only if it was probed within
                // ACTION_REQUIRED_REPROBE; with no probe time recorded it is dropped.
                suspendedForAction = suspendedForAction && lastActionProbeAt?.let {
                    clock.instant() < it.plusMillis(
                        SyncAutoTriggerPolicy.ACTION_REQUIRED_REPROBE.inWholeMilliseconds
                    )
                } ?: false
            }
            // Done outside the lock because these call injected suspend functions; the next lock
            // block then sees the fresh pending count.
            refreshPendingCount()
            refreshConflictBadgeIfDue()
            stateMutex.withLock {
                if (!canRunAutomatically()) return@withLock
                val now = clock.instant()
                val throttleUntil = mutableStatus.value.lastSuccessAt?.plusMillis(
                    SyncAutoTriggerPolicy.ACTIVATION_MINIMUM_SINCE_SUCCESS.inWholeMilliseconds
                )
                scheduleLocked(
                    when {
                        // Example: if last success plus ACTIVATION_MINIMUM_SINCE_SUCCESS is still
                        // 20 s away, the run is scheduled 20 s out; with no success recorded it
                        // starts immediately.
                        throttleUntil != null && now < throttleUntil -> throttleUntil.delayUntil()
                        else -> Duration.ZERO
                    }
                )
            }
        }
    }

    // Stops the timer and reports whether unsent work remains that an automatic run would be
    // allowed to handle: an open debounce window or a nonzero pending count.
    suspend fun appDidEnterBackground(): Boolean = stateMutex.withLock {
        isActive = false
        scheduledRun?.cancel()
        scheduledRun = null
        // Read before clearing, since clearing the window is what drops the debounced run.
        val hadDebounce = debounceWindowStart != null
        debounceWindowStart = null
        canRunAutomatically() && (hadDebounce || mutableStatus.value.pendingChangeCount > 0)
    }

    fun networkDidBecomeReachable() {
        scope.launch {
            refreshPendingCount()
            stateMutex.withLock {
                if (!isActive || !canRunAutomatically()) return@withLock
                val now = clock.instant()
                val lastEdge = lastNetworkEdgeAt
                // Edges within NETWORK_EDGE_THROTTLE of the last accepted one are ignored.
                if (
                    lastEdge != null &&
                    now < lastEdge.plusMillis(SyncAutoTriggerPolicy.NETWORK_EDGE_THROTTLE.inWholeMilliseconds)
                ) return@withLock
                // Nothing to send and no transport failure to recover from, so no run.
                if (mutableStatus.value.pendingChangeCount == 0 && !lastRunWasTransportFailure) {
                    return@withLock
                }
                // Only an accepted edge moves the throttle time and clears backoff, then waits
                // NETWORK_SETTLE before running.
                lastNetworkEdgeAt = now
                failureCount = 0
                backoffDeadline = null
                scheduleLocked(SyncAutoTriggerPolicy.NETWORK_SETTLE)
            }
        }
    }

    // Any sign-in change wipes error, suspension, backoff, debounce and conflict state, since it
    // belonged to the previous session.
    fun authenticationStateDidChange(authenticated: Boolean) {
        scope.launch {
            stateMutex.withLock {
                isAuthenticated = authenticated
                requiresLogin = false
                clientOutdated = false
                suspendedForAction = false
                failureCount = 0
                backoffDeadline = null
                debounceWindowStart = null
                mutableStatus.value = mutableStatus.value.copy(
                    errorState = null,
                    actionRequired = null,
                    attentionRequired = false
                )
                openServerConflictIds = emptySet()
                pushRecordedConflictIds = emptySet()
                unresolvedRejectionCount = 0
                lastConflictRefreshAt = null
                publishBadgeLocked()
                // Signing out cancels only the timer; runs already chained on runTail are not
                // cancelled here, though queued AUTOMATIC runs then fail their start check.
                if (!authenticated) {
                    scheduledRun?.cancel()
                    scheduledRun = null
                } else {
                    scheduleLocked(Duration.ZERO)
                }
            }
        }
    }

    // Requires sign-in; clears every suspension flag and the pending timer, then enqueues a MANUAL
    // run whose start check always passes.
    fun runManually() {
        scope.launch {
            val allowed = stateMutex.withLock {
                if (!isAuthenticated) return@withLock false
                failureCount = 0
                backoffDeadline = null
                requiresLogin = false
                suspendedForAction = false
                clientOutdated = false
                scheduledRun?.cancel()
                scheduledRun = null
                debounceWindowStart = null
                true
            }
            if (allowed) enqueueRun(RunGate.MANUAL)
        }
    }

    // Suspends until the chained flush run finishes, and returns without a run when suspended for
    // login, client version or action; sign-in is not checked here.
    suspend fun runBackgroundFlush() {
        val job = stateMutex.withLock {
            if (isSuspended()) return@withLock null
            val previous = runTail
            // Created lazily inside the lock so it becomes runTail before any of its body runs,
            // then started once the lock is released.
            scope.launch(start = CoroutineStart.LAZY) {
                previous?.join()
                executeRun(RunGate.BACKGROUND_FLUSH)
            }.also { runTail = it }
        } ?: return
        job.start()
        job.join()
    }

    fun conflictInboxDidLoad(badge: SyncConflictBadge) {
        scope.launch {
            stateMutex.withLock {
                openServerConflictIds = badge.openServerConflictIds
                // Push-recorded ids the server no longer lists as open are dropped, so resolved
                // conflicts leave the badge.
                pushRecordedConflictIds = pushRecordedConflictIds.intersect(
                    badge.openServerConflictIds
                )
                unresolvedRejectionCount = badge.unresolvedRejectionCount
                lastConflictRefreshAt = clock.instant()
                publishBadgeLocked()
            }
        }
    }

    // Loads the conflict badge at most once per CONFLICT_INBOX_REFRESH_THROTTLE while signed in
    // and not blocked for login or client version.
    private suspend fun refreshConflictBadgeIfDue() {
        val due = stateMutex.withLock {
            val lastRefresh = lastConflictRefreshAt
            isAuthenticated && !requiresLogin && !clientOutdated &&
                (lastRefresh == null ||
                    clock.instant() >= lastRefresh.plusMillis(
                        SyncAutoTriggerPolicy.CONFLICT_INBOX_REFRESH_THROTTLE.inWholeMilliseconds
                    ))
        }
        if (!due) return
        // Cancellation is rethrown so coroutine cancellation still propagates; any other failure
        // skips this refresh and leaves the last refresh time unchanged, so the next activation
        // tries again.
        val badge = try {
            loadConflictBadge()
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (_: Exception) {
            null
        } ?: return
        conflictInboxDidLoad(badge)
    }

    private fun canRunAutomatically(): Boolean = isAuthenticated && !isSuspended()

    private fun isSuspended(): Boolean =
        requiresLogin || clientOutdated || suspendedForAction

    // Milliseconds from now to this instant, clamped at zero: 1500 ms ahead gives 1500 ms, 300 ms
    // past gives zero.
    private fun Instant.delayUntil(): Duration =
        maxOf(0L, toEpochMilli() - clock.instant().toEpochMilli())
            .milliseconds

    // Must be called with stateMutex held; the launched timer takes the lock again inside
    // enqueueRun once the delay ends.
    private fun scheduleLocked(delay: Duration) {
        scheduledRun?.cancel()
        scheduledRun = scope.launch {
            delay(delay)
            enqueueRun(RunGate.AUTOMATIC)
        }
    }

    // Runs are chained so that each one waits for the previous run to finish.
    private suspend fun enqueueRun(gate: RunGate) {
        // Lazy start keeps the new job from running before runTail points at it; the caller does
        // not wait for the run itself.
        val job = stateMutex.withLock {
            val previous = runTail
            scope.launch(start = CoroutineStart.LAZY) {
                previous?.join()
                executeRun(gate)
            }.also { runTail = it }
        }
        job.start()
    }

    // The gate is checked when the run reaches the head of the chain, not when enqueued, so state
    // changes in between still apply.
    private suspend fun executeRun(gate: RunGate) {
        stateMutex.withLock {
            // Cleared even if the run is refused, so the next mutation starts a fresh window.
            debounceWindowStart = null
            if (!canStartLocked(gate)) return
            mutableStatus.value = mutableStatus.value.copy(isRunning = true)
        }
        val classification = try {
            val result = runFullSync()
            recordResultDetails(result)
            SyncAutoRunClassifier.classify(result)
        } catch (thrown: Throwable) {
            // The running flag is reset before rethrowing, because applyClassification will not
            // run to reset it.
            if (thrown is CancellationException) {
                stateMutex.withLock {
                    mutableStatus.value = mutableStatus.value.copy(isRunning = false)
                }
                throw thrown
            }
            SyncAutoRunClassifier.classify(thrown)
        }
        // Refreshed before the classification is applied, so the published count reflects what the
        // run sent.
        refreshPendingCount()
        applyClassification(classification)
    }

    // Only Succeeded and ActionRequired results carry details kept beyond the classification.
    private suspend fun recordResultDetails(result: SyncForegroundResult) {
        if (result is SyncForegroundResult.Succeeded) {
            stateMutex.withLock {
                pushRecordedConflictIds += result.requiresMasterActionConflictIds
                // Keeps the larger value, so the rejection total only grows until an inbox load or
                // sign-in change replaces it.
                unresolvedRejectionCount = maxOf(
                    unresolvedRejectionCount,
                    result.rejectedChangeCount
                )
                mutableStatus.value = mutableStatus.value.copy(
                    attentionRequired = result.attentionRequired
                )
                publishBadgeLocked()
            }
        } else if (result is SyncForegroundResult.ActionRequired) {
            stateMutex.withLock {
                mutableStatus.value = mutableStatus.value.copy(actionRequired = result.action)
            }
        }
    }

    // MANUAL ignores every flag; BACKGROUND_FLUSH ignores sign-in but honours suspensions;
    // AUTOMATIC needs both.
    private fun canStartLocked(gate: RunGate): Boolean = when (gate) {
        RunGate.MANUAL -> true
        RunGate.BACKGROUND_FLUSH -> !isSuspended()
        RunGate.AUTOMATIC -> canRunAutomatically()
    }

    private suspend fun applyClassification(classification: SyncAutoRunClassification) {
        stateMutex.withLock {
            when (classification) {
                is SyncAutoRunClassification.Succeeded -> {
                    val completedAt = clock.instant()
                    failureCount = 0
                    backoffDeadline = null
                    lastRunWasTransportFailure = false
                    requiresLogin = false
                    clientOutdated = false
                    suspendedForAction = false
                    mutableStatus.value = mutableStatus.value.copy(
                        lastSuccessAt = completedAt,
                        isRunning = false,
                        errorState = null,
                        actionRequired = null
                    )
                    // A periodic follow-up is scheduled only in the foreground; in the background
                    // the next run waits for an event.
                    if (isActive) scheduleLocked(SyncAutoTriggerPolicy.PERIODIC_INTERVAL)
                }

                is SyncAutoRunClassification.TransportFailure -> {
                    failureCount += 1
                    lastRunWasTransportFailure = true
                    // Delay derives from the consecutive failure count, a fresh jitter factor and
                    // any server retry-after value.
                    val delay = SyncAutoTriggerPolicy.transportRetryDelay(
                        failureCount,
                        jitterScale(),
                        classification.retryAfterSeconds
                    )
                    backoffDeadline = clock.instant().plusMillis(delay.inWholeMilliseconds)
                    mutableStatus.value = mutableStatus.value.copy(
                        isRunning = false,
                        errorState = SyncErrorState.TRANSPORT
                    )
                    // The deadline is recorded even in the background, so mutations can't
                    // reschedule until a success or reset clears it.
                    if (isActive) scheduleLocked(delay)
                }

                SyncAutoRunClassification.ActionRequired -> {
                    // Blocks automatic runs and flushes until a manual run, sign-in change,
                    // success, or activation after ACTION_REQUIRED_REPROBE clears it; nothing is
                    // rescheduled.
                    suspendedForAction = true
                    lastActionProbeAt = clock.instant()
                    failureCount = 0
                    backoffDeadline = null
                    lastRunWasTransportFailure = false
                    mutableStatus.value = mutableStatus.value.copy(isRunning = false)
                }

                SyncAutoRunClassification.Deferred -> {
                    failureCount = 0
                    backoffDeadline = null
                    lastRunWasTransportFailure = false
                    mutableStatus.value = mutableStatus.value.copy(
                        isRunning = false,
                        errorState = null
                    )
                    if (isActive) scheduleLocked(SyncAutoTriggerPolicy.PERIODIC_INTERVAL)
                }

                // Error state, counters and timers are left as they were.
                SyncAutoRunClassification.Interrupted -> {
                    mutableStatus.value = mutableStatus.value.copy(isRunning = false)
                }

                SyncAutoRunClassification.SkippedAlreadyRunning -> {
                    mutableStatus.value = mutableStatus.value.copy(isRunning = false)
                    if (isActive) {
                        scheduleLocked(SyncAutoTriggerPolicy.BUSY_EXECUTOR_RETRY)
                    }
                }

                // No error is shown and nothing is rescheduled; a later event starts the next run.
                SyncAutoRunClassification.ReplicaNotReady -> {
                    mutableStatus.value = mutableStatus.value.copy(
                        isRunning = false,
                        errorState = null
                    )
                }

                // Failure count is kept; the flag is cleared by activation, a manual run, a
                // sign-in change or a success.
                SyncAutoRunClassification.RequiresLogin -> {
                    requiresLogin = true
                    scheduledRun?.cancel()
                    scheduledRun = null
                    mutableStatus.value = mutableStatus.value.copy(
                        isRunning = false,
                        errorState = SyncErrorState.REQUIRES_LOGIN
                    )
                }

                SyncAutoRunClassification.ClientOutdated -> {
                    clientOutdated = true
                    scheduledRun?.cancel()
                    scheduledRun = null
                    failureCount = 0
                    backoffDeadline = null
                    lastRunWasTransportFailure = false
                    mutableStatus.value = mutableStatus.value.copy(
                        isRunning = false,
                        errorState = SyncErrorState.CLIENT_OUTDATED
                    )
                }
            }
        }
    }

    // If the counter throws, the previous count stays published; cancellation is still rethrown.
    private suspend fun refreshPendingCount() {
        val count = try {
            pendingChangeCount()
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (_: Exception) {
            return
        }
        stateMutex.withLock {
            mutableStatus.value = mutableStatus.value.copy(pendingChangeCount = count)
        }
    }

    // Example: open ids {A, B}, push ids {B, C} and 2 rejections give 3 + 2 = 5.
    private fun publishBadgeLocked() {
        mutableStatus.value = mutableStatus.value.copy(
            conflictBadgeCount = (openServerConflictIds + pushRecordedConflictIds).size +
                unresolvedRejectionCount
        )
    }

    // Tells canStartLocked which checks apply when a run reaches the head of the chain.
    private enum class RunGate {
        AUTOMATIC,
        BACKGROUND_FLUSH,
        MANUAL
    }
}
