/*
 * Pairs the open server conflict IDs with an unresolved rejection count; as a set, a repeated ID
 * counts once.
 */
package app.velvitix.core.sync.trigger

import java.util.UUID

data class SyncConflictBadge(
    val openServerConflictIds: Set<UUID>,
    val unresolvedRejectionCount: Int,
)
