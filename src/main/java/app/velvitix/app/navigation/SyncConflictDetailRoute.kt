/*
 * Serializable route that carries the id of one sync conflict for its detail view.
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("sync_conflict_detail")
data class SyncConflictDetailRoute(val conflictId: String) : VelvitixRoute
