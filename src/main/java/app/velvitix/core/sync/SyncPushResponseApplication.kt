/*
 * Models the three outcomes of applying a push response: applied with conflict IDs, rejected count
 * and echo versions, already applied, or store unavailable.
 */
package app.velvitix.core.sync

import app.velvitix.core.sync.planning.SyncOutboxKey
import java.util.UUID

internal sealed interface SyncPushResponseApplication {
    data class Applied(
        val requiresMasterActionConflictIds: List<UUID>,
        val rejectedChangeCount: Int,
        val echoVersions: Map<SyncOutboxKey, SyncEchoVersion>,
    ) : SyncPushResponseApplication

    data object AlreadyApplied : SyncPushResponseApplication

    data object StoreUnavailable : SyncPushResponseApplication
}
