/*
 * Fetches a full remote graph in two phases: it pages through the bootstrap until no continuation
 * remains, then pulls from the bootstrap's sync cursor, and combines both into one staged result.
 * Every page request goes through the credential provider's bounded unauthorized retry, so each
 * attempt receives its own credential. Accumulators record the pages, supply the next continuation
 * and produce the final result.
 */
package app.velvitix.core.sync.execution

import app.velvitix.core.sync.transport.SyncReadPullPosition
import app.velvitix.core.sync.transport.SyncReadTransport
import app.velvitix.core.sync.transport.SyncVerifiedCredentialProvider
import app.velvitix.core.sync.transport.withBoundedUnauthorizedRetry
import java.util.UUID

class SyncReadFullGraphStager(
    private val transport: SyncReadTransport,
    private val credentialProvider: SyncVerifiedCredentialProvider,
) {
    // Pages through the whole bootstrap, then pulls changes made since its sync cursor.
    suspend fun stageFullGraph(
        accountId: UUID,
        deviceId: UUID,
    ): SyncStagedFullGraph {
        val bootstrapPages = SyncBootstrapPageAccumulator()
        do {
            // The continuation is read before the request so that append can check the page
            // against the continuation that was actually requested.
            val continuation = bootstrapPages.nextContinuation
            val page =
                credentialProvider.withBoundedUnauthorizedRetry(
                    accountId = accountId,
                    deviceId = deviceId,
                ) { credential ->
                    transport.bootstrapPage(credential, continuation)
                }
            bootstrapPages.append(page, requestedContinuation = continuation)
        } while (bootstrapPages.nextContinuation != null)
        // Finalize is only reached once the accumulator reports no further continuation.
        val bootstrap = bootstrapPages.finalize()
        val pull =
            stagePull(accountId = accountId, deviceId = deviceId, baseCursor = bootstrap.syncCursor)
        return SyncStagedFullGraph.completing(
            bootstrap = bootstrap,
            mandatoryPull = pull,
            accountId = accountId,
            deviceId = deviceId,
        )
    }

    // Starts at the cursor position and follows continuations until the last page.
    suspend fun stagePull(
        accountId: UUID,
        deviceId: UUID,
        baseCursor: String,
    ): SyncStagedPull {
        val pulls = SyncPullPageAccumulator(baseCursor)
        var position: SyncReadPullPosition = SyncReadPullPosition.Cursor(baseCursor)
        do {
            // The first request uses the Cursor position, so the requested continuation is null;
            // later requests pass the continuation they used.
            val continuation = (position as? SyncReadPullPosition.Continuation)?.continuation
            val page =
                credentialProvider.withBoundedUnauthorizedRetry(
                    accountId = accountId,
                    deviceId = deviceId,
                ) { credential ->
                    transport.pullPage(credential, position)
                }
            pulls.append(page, requestedContinuation = continuation)
            // The loop ends here when the last page yields no continuation; the while(true)
            // condition never ends it.
            val nextContinuation = pulls.nextContinuation ?: break
            position = SyncReadPullPosition.Continuation(nextContinuation)
        } while (true)
        return pulls.finalize()
    }
}
