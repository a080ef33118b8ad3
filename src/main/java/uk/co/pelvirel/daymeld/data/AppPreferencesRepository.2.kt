package uk.co.pelvirel.daymeld.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The store name is the on-disk file name, so renaming it starts every install with empty
 * preferences.
 */
internal val Context.appPreferencesDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "murtapp_prefs",
)
