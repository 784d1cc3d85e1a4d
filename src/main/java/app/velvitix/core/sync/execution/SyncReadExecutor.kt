/*
 * Runs one read cycle at a time: it asks the publication coordinator for a capture, then stages
 * remote data to match. An initial capture stages the full graph; incremental and catch-up
 * captures pull a delta from the captured cursor. If that cursor has expired, the executor stages
 * the full graph again and publishes it as a rebaseline. Each publication result becomes a
 * SyncReadOutcome, and an epoch change from the transport becomes EpochReplacementRequired.
 */
package app.velvitix.core.sync.execution

import app.velvitix.core.sync.SyncEchoVersion
import app.velvitix.core.sync.SyncReadBlock
import app.velvitix.core.sync.SyncReadCapture
import app.velvitix.core.sync.SyncReadPublication
import app.velvitix.core.sync.SyncReadPublicationCoordinator
import app.velvitix.core.sync.planning.SyncOutboxKey
import app.velvitix.core.sync.transport.SyncTransportException
import kotlinx.coroutines.sync.Mutex
import java.util.UUID

/**
 * Runs one read cycle for the current session.
 *
 * The executor captures a read boundary, stages the remote data through
 * SyncReadFullGraphStager, and lets SyncReadPublicationCoordinator perform the
 * domain publication.
 */
internal class SyncReadExecutor(
    private val publication: SyncReadPublicationCoordinator,
    private val stager: SyncReadFullGraphStager
) {
    /**
     * Used only through tryLock, so a concurrent caller is turned away rather than queued; it
     * guards no data of its own.
     */
    private val singleFlight = Mutex()

    /**
     * Attempts a complete read transaction without queuing a second caller.
     */
    suspend fun runOnce(
        sessionAccountId: UUID,
        sessionDeviceId: UUID,
        echoVersions: Map<SyncOutboxKey, SyncEchoVersion> = emptyMap()
    ): SyncReadOutcome {
        // tryLock does not suspend, so a second caller gets AlreadyRunning at once while the first
        // run continues.
        if (!singleFlight.tryLock()) return SyncReadOutcome.AlreadyRunning
        return try {
            runExclusive(sessionAccountId, sessionDeviceId, echoVersions)
        } finally {
            // Unlocking in finally frees the lock even when runExclusive throws, for example on
            // cancellation or on a transport failure other than the two handled below.
            singleFlight.unlock()
        }
    }

    private suspend fun runExclusive(
        sessionAccountId: UUID,
        sessionDeviceId: UUID,
        echoVersions: Map<SyncOutboxKey, SyncEchoVersion>
    ): SyncReadOutcome {
        // A Blocked capture returns here before any staging or network work begins.
        val capture = publication.capture()
        if (capture is SyncReadCapture.Blocked) {
            return SyncReadOutcome.Blocked(capture.block)
        }

        // This outer catch also covers the rebaseline fallbacks, so an EpochChanged thrown during
        // a re-stage is mapped to EpochReplacementRequired as well; every other exception
        // propagates.
        return try {
            when (capture) {
                is SyncReadCapture.Initial -> {
                    // Only the initial path stages with the session ids; the delta and rebaseline
                    // paths use the account and device ids carried by the capture.
                    val graph = stager.stageFullGraph(sessionAccountId, sessionDeviceId)
                    publication.publishInitial(
                        capture,
                        sessionAccountId,
                        sessionDeviceId,
                        graph
                    ).toOutcome(completedCatchUp = false)
                }

                is SyncReadCapture.Incremental -> {
                    try {
                        val pull = stager.stagePull(
                            accountId = capture.accountId,
                            deviceId = capture.deviceId,
                            baseCursor = capture.cursor
                        )
                        // Incremental publication passes no echoVersions; only the catch-up branch
                        // forwards them.
                        publication.publishDelta(capture, pull).toOutcome(completedCatchUp = false)
                    } catch (expired: SyncTransportException.CursorExpired) {
                        // An expired cursor cannot be resumed, so the full graph is staged again
                        // and published against the same capture.
                        rebaseline(
                            capture = capture,
                            accountId = capture.accountId,
                            deviceId = capture.deviceId,
                            completedCatchUp = false
                        )
                    }
                }

                is SyncReadCapture.CatchUp -> {
                    try {
                        val pull = stager.stagePull(
                            accountId = capture.accountId,
                            deviceId = capture.deviceId,
                            baseCursor = capture.baseCursor
                        )
                        // echoVersions go to publishDelta only here, and the outcome is marked
                        // completedCatchUp = true.
                        publication.publishDelta(capture, pull, echoVersions)
                            .toOutcome(completedCatchUp = true)
                    } catch (expired: SyncTransportException.CursorExpired) {
                        rebaseline(
                            capture = capture,
                            accountId = capture.accountId,
                            deviceId = capture.deviceId,
                            completedCatchUp = true
                        )
                    }
                }

                is SyncReadCapture.Blocked -> SyncReadOutcome.Blocked(capture.block)
            }
        } catch (changed: SyncTransportException.EpochChanged) {
            SyncReadOutcome.EpochReplacementRequired
        }
    }

    /**
     * CursorExpired is not caught in this path, so a second expiry during the full-graph stage
     * propagates to the caller.
     */
    private suspend fun rebaseline(
        capture: SyncReadCapture,
        accountId: UUID,
        deviceId: UUID,
        completedCatchUp: Boolean
    ): SyncReadOutcome {
        val graph = stager.stageFullGraph(accountId, deviceId)
        return publication.publishRebaseline(capture, graph).toOutcome(completedCatchUp)
    }
    /**
     * Maps a transport epoch change to EpochReplacementRequired; any other
     * failure propagates.
     */
    private inline fun withEpochBarrier(
        block: () -> SyncReadOutcome
    ): SyncReadOutcome = try {
        block()
    } catch (changed: SyncTransportException.EpochChanged) {
        SyncReadOutcome.EpochReplacementRequired
    }

    /**
     * completedCatchUp reaches only the Published outcome; the other results drop it.
     */
    private fun SyncReadPublication.toOutcome(completedCatchUp: Boolean): SyncReadOutcome = when (this) {
        is SyncReadPublication.Published -> SyncReadOutcome.Published(
            finalCursor = finalCursor,
            publishedRecordCount = publishedRecordCount,
            replacedDomainGraph = replacedDomainGraph,
            completedCatchUp = completedCatchUp
        )

        SyncReadPublication.InitialUploadRequired -> SyncReadOutcome.InitialUploadRequired
        SyncReadPublication.GraphChoiceRequired -> SyncReadOutcome.GraphChoiceRequired
        // A store that is unavailable at publish time is reported with the same Blocked shape as a
        // block found at capture.
        SyncReadPublication.StoreUnavailable -> SyncReadOutcome.Blocked(SyncReadBlock.STORE_UNAVAILABLE)
    }
}
