/*
 * Sealed outcomes of resolving a sync conflict; a when over them covers all three.
 */
package app.velvitix.core.sync.transport

import app.velvitix.core.sync.wire.SyncConflictResolution
import java.time.Instant

public sealed interface SyncConflictResolveResult {
    public data object Resolved : SyncConflictResolveResult

    /**
     * Either stored detail may be null when absent.
     */
    public data class AlreadyResolved(
        public val storedResolution: SyncConflictResolution?,
        public val resolvedAt: Instant?,
    ) : SyncConflictResolveResult

    public data object NotFound : SyncConflictResolveResult
}
