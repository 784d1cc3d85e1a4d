/*
 * Lists the ways a push attempt can end: already running, no pending changes, waiting on catch-up,
 * an oversized batch closure, a preparation block, or completion.
 */
package app.velvitix.core.sync.execution

import app.velvitix.core.sync.SyncBatchPreparationBlock
import app.velvitix.core.sync.SyncCatchUpTicket
import app.velvitix.core.sync.SyncEchoVersion
import app.velvitix.core.sync.planning.SyncOutboxKey
import app.velvitix.core.sync.planning.SyncPushBatchSelectionException
import java.util.UUID

internal sealed interface SyncPushOutcome {
    data object AlreadyRunning : SyncPushOutcome

    data object NoPendingChanges : SyncPushOutcome

    data class CatchUpPending(val ticket: SyncCatchUpTicket) : SyncPushOutcome

    data class Oversized(val error: SyncPushBatchSelectionException.OversizedClosure) : SyncPushOutcome

    data class Blocked(val block: SyncBatchPreparationBlock) : SyncPushOutcome

    /**
     * A completed push carries its catch-up ticket, the conflicts needing master action, the
     * rejected change count, and the echo versions keyed by outbox key.
     */
    data class Completed(
        val ticket: SyncCatchUpTicket,
        val requiresMasterActionConflictIds: List<UUID>,
        val rejectedChangeCount: Int,
        val echoVersions: Map<SyncOutboxKey, SyncEchoVersion>
    ) : SyncPushOutcome
}
