/*
 * Immutable snapshot of per-device feature toggles, onboarding flags, theme and reminder settings,
 * with a default for every field.
 */
package app.velvitix.core.preferences

import app.velvitix.feature.reminders.domain.AppointmentReminderTime

data class DeviceSettings(
    val areClientPackagesEnabled: Boolean = true,
    val areRegularAppointmentsEnabled: Boolean = true,
    val areExpensesEnabled: Boolean = false,
    val hasCompletedOnboarding: Boolean = false,
    val hasShownCalendarExpansionFirstReveal: Boolean = false,
    val themeMode: AppThemeMode = AppThemeMode.SYSTEM,
    val areUnclosedAppointmentRemindersEnabled: Boolean = false,
    val unclosedAppointmentReminderMinuteOfDay: Int = AppointmentReminderTime.DEFAULT.minuteOfDay
) {
    /**
     * The reminder is kept as raw minutes of the day; any value createOrNull rejects falls back to
     * DEFAULT, so this never yields null.
     */
    val unclosedAppointmentReminderTime: AppointmentReminderTime
        get() = AppointmentReminderTime.createOrNull(unclosedAppointmentReminderMinuteOfDay)
            ?: AppointmentReminderTime.DEFAULT
}
