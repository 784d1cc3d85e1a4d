/*
 * Argument-free serializable route: one data object, encoded under the serial name "user_guide".
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("user_guide")
internal data object UserGuideRoute : VelvitixRoute
