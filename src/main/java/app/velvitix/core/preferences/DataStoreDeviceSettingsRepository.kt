/*
 * Stores per-device settings in a Preferences DataStore and exposes them as a single
 * DeviceSettings stream. On reads, each stored key is mapped onto a DeviceSettings field. On
 * writes, each suspend setter performs one DataStore edit that changes one or more keys. After any
 * write, dataStore.data emits again and settings rebuilds the object. That object reaches
 * collectors only if it is not equal to the previous one. No call order is required between the
 * setters.
 */
package app.velvitix.core.preferences

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import app.velvitix.feature.reminders.domain.AppointmentReminderTime
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

class DataStoreDeviceSettingsRepository(
    private val dataStore: DataStore<Preferences>
) : DeviceSettingsRepository {
    /**
     * Built with DeviceSettings' own defaults and supplies every fallback, so an empty store reads
     * as exactly DeviceSettings().
     */
    private val defaults = DeviceSettings()

    // Отсутствующие или нераспознанные значения заменяются значениями по умолчанию.
    override val settings: Flow<DeviceSettings> = dataStore.data.map { preferences ->
        DeviceSettings(
            areClientPackagesEnabled = preferences[Keys.areClientPackagesEnabled] ?: defaults.areClientPackagesEnabled,
            areRegularAppointmentsEnabled = preferences[Keys.areRegularAppointmentsEnabled] ?: defaults.areRegularAppointmentsEnabled,
            areExpensesEnabled = preferences[Keys.areExpensesEnabled] ?: defaults.areExpensesEnabled,
            hasCompletedOnboarding = preferences[Keys.hasCompletedOnboarding] ?: defaults.hasCompletedOnboarding,
            hasShownCalendarExpansionFirstReveal = preferences[Keys.hasShownCalendarExpansionFirstReveal]
                ?: defaults.hasShownCalendarExpansionFirstReveal,
            themeMode = preferences[Keys.themeMode]?.let(AppThemeMode::fromRawValue) ?: defaults.themeMode,
            areUnclosedAppointmentRemindersEnabled = preferences[Keys.areUnclosedAppointmentRemindersEnabled]
                ?: defaults.areUnclosedAppointmentRemindersEnabled,
            unclosedAppointmentReminderMinuteOfDay = preferences[Keys.unclosedAppointmentReminderMinuteOfDay]
                ?: defaults.unclosedAppointmentReminderMinuteOfDay
        )
    }.distinctUntilChanged()

    override suspend fun setClientPackagesEnabled(enabled: Boolean) {
        dataStore.edit { preferences -> preferences[Keys.areClientPackagesEnabled] = enabled }
    }

    override suspend fun setRegularAppointmentsEnabled(enabled: Boolean) {
        dataStore.edit { preferences -> preferences[Keys.areRegularAppointmentsEnabled] = enabled }
    }

    override suspend fun setExpensesEnabled(enabled: Boolean) {
        dataStore.edit { preferences -> preferences[Keys.areExpensesEnabled] = enabled }
    }

    /**
     * Only the rawValue string is persisted. The read path depends on AppThemeMode.fromRawValue
     * mapping that same string back to the mode.
     */
    override suspend fun setThemeMode(mode: AppThemeMode) {
        dataStore.edit { preferences -> preferences[Keys.themeMode] = mode.rawValue }
    }

    override suspend fun setUnclosedAppointmentRemindersEnabled(enabled: Boolean) {
        dataStore.edit { preferences -> preferences[Keys.areUnclosedAppointmentRemindersEnabled] = enabled }
    }

    /**
     * Persists just the minuteOfDay Int. On read it is exposed directly as
     * unclosedAppointmentReminderMinuteOfDay, not as an AppointmentReminderTime.
     */
    override suspend fun setUnclosedAppointmentReminderTime(time: AppointmentReminderTime) {
        dataStore.edit { preferences -> preferences[Keys.unclosedAppointmentReminderMinuteOfDay] = time.minuteOfDay }
    }

    /**
     * Sets only the completion flag. The client-package and expense flags keep their stored
     * values, or defaults if never set, unlike completeOnboarding below.
     */
    override suspend fun skipOnboarding() {
        dataStore.edit { preferences -> preferences[Keys.hasCompletedOnboarding] = true }
    }

    override suspend fun markCalendarExpansionFirstRevealShown() {
        dataStore.edit { preferences -> preferences[Keys.hasShownCalendarExpansionFirstReveal] = true }
    }

    override suspend fun completeOnboarding(
        clientPackagesEnabled: Boolean,
        expensesEnabled: Boolean
    ) {
        // All three keys are written in one edit, so they are applied together. Collectors never
        // see hasCompletedOnboarding as true while the two feature flags are still unwritten.
        dataStore.edit { preferences ->
            preferences[Keys.areClientPackagesEnabled] = clientPackagesEnabled
            preferences[Keys.areExpensesEnabled] = expensesEnabled
            preferences[Keys.hasCompletedOnboarding] = true
        }
    }

    /**
     * These strings are the names under which values are saved on the device. Renaming one leaves
     * previously saved data under the old name, and that setting then reads as its default.
     */
    private object Keys {
        val areClientPackagesEnabled = booleanPreferencesKey("areClientPackagesEnabled")
        val areRegularAppointmentsEnabled = booleanPreferencesKey("areRegularAppointmentsEnabled")
        val areExpensesEnabled = booleanPreferencesKey("areExpensesEnabled")
        val hasCompletedOnboarding = booleanPreferencesKey("hasCompletedOnboarding")
        val hasShownCalendarExpansionFirstReveal = booleanPreferencesKey("hasShownCalendarExpansionFirstReveal")
        val themeMode = stringPreferencesKey("themeMode")
        val areUnclosedAppointmentRemindersEnabled =
            booleanPreferencesKey("areUnclosedAppointmentRemindersEnabled")
        val unclosedAppointmentReminderMinuteOfDay =
            intPreferencesKey("unclosedAppointmentReminderMinuteOfDay")
    }
}
