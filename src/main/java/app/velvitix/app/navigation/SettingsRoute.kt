/*
 * Serializable route with no arguments, encoded under the fixed serial name settings.
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("settings") data object SettingsRoute : VelvitixRoute
