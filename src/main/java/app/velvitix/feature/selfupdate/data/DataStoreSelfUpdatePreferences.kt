/*
 * Persists the last self-update check time and a dismissed version code as long entries in a
 * Preferences DataStore. Getters read one snapshot via first() and return null for a never-written
 * key; setters overwrite one key inside edit.
 */
package app.velvitix.feature.selfupdate.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import kotlinx.coroutines.flow.first

/**
 * Настройки самообновления на DataStore.
 */
class DataStoreSelfUpdatePreferences(
    private val dataStore: DataStore<Preferences>,
) : SelfUpdatePreferences {

    /**
     * The string names are what is stored on disk, so changing one orphans its saved value.
     */
    object Keys {
        val lastCheckEpochMillis = longPreferencesKey("selfUpdateLastCheckEpochMillis")
        val dismissedVersionCode = longPreferencesKey("selfUpdateDismissedVersionCode")
    }

    override suspend fun lastCheckEpochMillis(): Long? =
        dataStore.data.first()[Keys.lastCheckEpochMillis]

    override suspend fun setLastCheckEpochMillis(epochMillis: Long) {
        dataStore.edit { it[Keys.lastCheckEpochMillis] = epochMillis }
    }

    override suspend fun dismissedVersionCode(): Long? =
        dataStore.data.first()[Keys.dismissedVersionCode]

    override suspend fun setDismissedVersionCode(versionCode: Long) {
        dataStore.edit { it[Keys.dismissedVersionCode] = versionCode }
    }
}
