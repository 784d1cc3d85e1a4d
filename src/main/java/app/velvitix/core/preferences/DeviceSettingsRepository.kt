/*
 * Contract for observing device settings as a stream and changing them through separate suspend
 * calls.
 */
package app.velvitix.core.preferences

import app.velvitix.feature.reminders.domain.AppointmentReminderTime
import kotlinx.coroutines.flow.Flow

interface DeviceSettingsRepository {
    /**
     * Flow of whole DeviceSettings snapshots rather than single fields.
     */
    val settings: Flow<DeviceSettings>

    suspend fun setClientPackagesEnabled(enabled: Boolean)

    suspend fun setExpensesEnabled(enabled: Boolean)

    suspend fun setRegularAppointmentsEnabled(enabled: Boolean)

    suspend fun setThemeMode(mode: AppThemeMode)

    suspend fun setUnclosedAppointmentRemindersEnabled(enabled: Boolean)

    suspend fun setUnclosedAppointmentReminderTime(time: AppointmentReminderTime)

    suspend fun skipOnboarding()

    /**
     * Takes both feature choices together with finishing onboarding, unlike skipOnboarding, which
     * takes no choices.
     */
    suspend fun completeOnboarding(
        clientPackagesEnabled: Boolean,
        expensesEnabled: Boolean
    )

    suspend fun markCalendarExpansionFirstRevealShown()
}
