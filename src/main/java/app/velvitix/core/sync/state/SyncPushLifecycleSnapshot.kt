/*
 * Holds one push lifecycle record: its phase, two revision counters, and timestamps that may stay
 * null while unset.
 */
package app.velvitix.core.sync.state

import java.time.Instant
import java.util.UUID

data class SyncPushLifecycleSnapshot(
    val id: UUID,
    val phase: SyncPushLifecyclePhase,
    val preparedRevision: Long,
    val lastTransitionRevision: Long,
    val networkMayHaveStartedAt: Instant?,
    val responseAppliedAt: Instant?,
    val ackCompletedAt: Instant?,
    val updatedAt: Instant,
)
