/*
 * A navigation route with no arguments, serialized under the name sync_data_source.
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("sync_data_source")
@Serializable
data object SyncDataSourceRoute : VelvitixRoute
