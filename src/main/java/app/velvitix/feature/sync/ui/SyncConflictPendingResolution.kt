/*
 * Pairs a conflict's UUID with the resolution chosen for it.
 */
package app.velvitix.feature.sync.ui

import app.velvitix.core.sync.wire.SyncConflictResolution

import java.util.UUID

internal data class SyncConflictPendingResolution(
    val conflictId: UUID,
    val resolution: SyncConflictResolution,
)
