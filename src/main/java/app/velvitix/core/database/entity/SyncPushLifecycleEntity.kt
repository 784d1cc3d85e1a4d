/*
 * Immutable push lifecycle record: phase, prepared and last-transition revisions, and three
 * nullable step timestamps defaulting to null.
 */
package app.velvitix.core.database.entity

import java.time.Instant
import java.util.UUID

data class SyncPushLifecycleEntity(
    val id: UUID,
    val phase: String,
    val preparedRevision: Long,
    val lastTransitionRevision: Long,
    val networkMayHaveStartedAt: Instant? = null,
    val responseAppliedAt: Instant? = null,
    val ackCompletedAt: Instant? = null,
    val updatedAt: Instant,
)
