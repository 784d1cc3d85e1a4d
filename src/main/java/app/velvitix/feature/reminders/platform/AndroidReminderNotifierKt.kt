/*
 * Channel ID shared by channel creation and notification posting.
 */
@file:JvmName("AndroidReminderNotifierKt")

package app.velvitix.feature.reminders.platform

const val UNCLOSED_APPOINTMENT_REMINDER_CHANNEL_ID = "unclosed_appointment_reminders"
