/*
 * A launcher whose launch does nothing, for contexts without settings navigation.
 */
@file:JvmName("SystemNotificationSettingsLauncherKt")

package app.velvitix.feature.reminders.platform

val UnavailableSystemNotificationSettingsLauncher = SystemNotificationSettingsLauncher { }
