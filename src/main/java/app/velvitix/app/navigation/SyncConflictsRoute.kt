/*
 * A navigation route with no arguments, serialized under the name sync_conflicts.
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("sync_conflicts")
@Serializable
data object SyncConflictsRoute : VelvitixRoute
