/*
 * Navigation route with no arguments, serialized as "notification_settings" and usable wherever a
 * VelvitixRoute is expected.
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("notification_settings")
data object NotificationSettingsRoute : VelvitixRoute
