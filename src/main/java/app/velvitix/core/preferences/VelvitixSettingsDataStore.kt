/*
 * Gives every Context access to one shared Preferences DataStore.
 */
package app.velvitix.core.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

private const val VELVITIX_SETTINGS_DATA_STORE_NAME = "velvitix_settings"

/**
 * Declare no second DataStore over this file name; two in one process fail.
 */
val Context.velvitixSettingsDataStore: DataStore<Preferences> by preferencesDataStore(
    name = VELVITIX_SETTINGS_DATA_STORE_NAME
)
