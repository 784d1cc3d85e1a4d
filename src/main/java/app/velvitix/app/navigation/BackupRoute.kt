/*
 * Argument-free navigation route, serialized under the name "backup".
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("backup")
data object BackupRoute : VelvitixRoute
