/*
 * Holds an immutable view of sync status: last success time, pending changes, running flag, error
 * and action states, and a conflict badge count.
 */
package app.velvitix.core.sync.trigger

import app.velvitix.core.sync.execution.SyncActionRequired
import java.time.Instant

/**
 * With no arguments this describes no success yet, nothing pending, and no error.
 */
data class SyncStatusSnapshot(
    val lastSuccessAt: Instant? = null,
    val pendingChangeCount: Int = 0,
    val isRunning: Boolean = false,
    val errorState: SyncErrorState? = null,
    val actionRequired: SyncActionRequired? = null,
    val attentionRequired: Boolean = false,
    val conflictBadgeCount: Int = 0,
)
