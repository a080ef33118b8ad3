/*
 * Stores the app's settings and its per-origin bridge permission decisions in one Preferences
 * DataStore, and exposes them as a Flow of AppSettingsState. Each setter runs one atomic edit on a
 * single key. All grants live in one JSON string, shaped origin to feature wire name to decision
 * name. setOriginDecision and clearOriginDecisions read, change and rewrite that string inside the
 * same edit, and decodeGrantEntries rebuilds typed entries each time the flow emits. currentState
 * and getDecision read a single snapshot.
 */
package uk.co.pelvirel.daymeld.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONObject
import uk.co.pelvirel.daymeld.model.AppSettingsState
import uk.co.pelvirel.daymeld.model.BridgeFeature
import uk.co.pelvirel.daymeld.model.GrantDecision
import uk.co.pelvirel.daymeld.model.OriginGrantEntry

/**
 * The preferencesDataStore delegate keeps one DataStore instance for this file name, so every
 * repository shares the same store.
 */
internal val Context.appPreferencesDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "murtapp_prefs",
)

class AppPreferencesRepository(
    private val context: Context,
) {
    // The application context is used so the store is not bound to whatever shorter-lived context
    // is passed in.
    private val dataStore: DataStore<Preferences> = context.applicationContext.appPreferencesDataStore

    val settingsFlow: Flow<AppSettingsState> = dataStore.data
        // Read failures fall back to empty preferences; anything else propagates.
        .catch { error ->
            if (error is IOException) emit(emptyPreferences()) else throw error
        }
        .map { preferences ->
            AppSettingsState(
                savedStartUrl = preferences[Keys.SAVED_START_URL].orEmpty(),
                lastLoadedUrl = preferences[Keys.LAST_LOADED_URL].orEmpty(),
                lastBridgeError = preferences[Keys.LAST_BRIDGE_ERROR].orEmpty(),
                firstRunCompleted = preferences[Keys.FIRST_RUN_COMPLETED] ?: false,
                grants = decodeGrantEntries(preferences[Keys.ORIGIN_GRANTS].orEmpty()),
            )
        }

    // Takes only the first emission, which gives a one-shot read of the stored values.
    suspend fun currentState(): AppSettingsState = settingsFlow.first()

    suspend fun setSavedStartUrl(url: String) {
        dataStore.edit { preferences ->
            preferences[Keys.SAVED_START_URL] = url
        }
    }

    // Writes the supplied default rather than removing the key, so savedStartUrl afterwards reads
    // that default.
    suspend fun resetStartUrl(defaultUrl: String) {
        dataStore.edit { preferences ->
            preferences[Keys.SAVED_START_URL] = defaultUrl
        }
    }

    suspend fun setLastLoadedUrl(url: String) {
        dataStore.edit { preferences ->
            preferences[Keys.LAST_LOADED_URL] = url
        }
    }

    suspend fun setLastBridgeError(value: String) {
        dataStore.edit { preferences ->
            preferences[Keys.LAST_BRIDGE_ERROR] = value
        }
    }

    suspend fun setFirstRunCompleted() {
        dataStore.edit { preferences ->
            preferences[Keys.FIRST_RUN_COMPLETED] = true
        }
    }

    suspend fun setOriginDecision(
        origin: String,
        feature: BridgeFeature,
        decision: GrantDecision,
    ) {
        // Grants are stored as JSON: origin -> { feature wire name -> decision name }.
        dataStore.edit { preferences ->
            val root = safeRoot(preferences[Keys.ORIGIN_GRANTS].orEmpty())
            // A missing or non-object entry for the origin starts a fresh object. Decisions
            // already stored for the origin's other features are kept, and the same feature is
            // overwritten.
            val originObject = root.optJSONObject(origin) ?: JSONObject()
            originObject.put(feature.wireName, decision.name)
            root.put(origin, originObject)
            // The whole JSON string is rewritten. If the stored text did not parse, safeRoot began
            // from an empty object, so only this origin survives.
            preferences[Keys.ORIGIN_GRANTS] = root.toString()
        }
    }

    suspend fun clearOriginDecisions(origin: String) {
        dataStore.edit { preferences ->
            val root = safeRoot(preferences[Keys.ORIGIN_GRANTS].orEmpty())
            // Removing an origin that is not present changes nothing, but the string is still
            // rewritten.
            root.remove(origin)
            preferences[Keys.ORIGIN_GRANTS] = root.toString()
        }
    }

    suspend fun getDecision(origin: String, feature: BridgeFeature): GrantDecision {
        val state = currentState()
        // Returns Ask when the origin has no entry or the feature has no stored decision for it.
        return state.grants.firstOrNull { it.origin == origin }?.decisions?.get(feature)
            ?: GrantDecision.Ask
    }

    private object Keys {
        val SAVED_START_URL = stringPreferencesKey("saved_start_url")
        val LAST_LOADED_URL = stringPreferencesKey("last_loaded_url")
        val LAST_BRIDGE_ERROR = stringPreferencesKey("last_bridge_error")
        val ORIGIN_GRANTS = stringPreferencesKey("origin_grants")
        val FIRST_RUN_COMPLETED = booleanPreferencesKey("first_run_completed")
    }

    internal fun decodeGrantEntries(raw: String): List<OriginGrantEntry> {
        if (raw.isBlank()) return emptyList()
        val root = safeRoot(raw)
        val result = mutableListOf<OriginGrantEntry>()
        val originKeys = root.keys()
        while (originKeys.hasNext()) {
            val origin = originKeys.next()
            val originObject = root.optJSONObject(origin) ?: JSONObject()
            val decisions = mutableMapOf<BridgeFeature, GrantDecision>()
            // The loop runs over the known features rather than the JSON keys, so keys that match
            // no wireName are ignored.
            BridgeFeature.entries.forEach { feature ->
                val value = originObject.optString(feature.wireName)
                if (value.isNotBlank()) {
                    // A decision name that no GrantDecision constant matches decodes as Ask
                    // instead of failing the whole flow.
                    decisions[feature] = runCatching { GrantDecision.valueOf(value) }
                        .getOrDefault(GrantDecision.Ask)
                }
            }
            // An origin whose object holds only unknown keys or blank values yields no decisions
            // and is left out.
            if (decisions.isNotEmpty()) {
                result += OriginGrantEntry(origin = origin, decisions = decisions.toMap())
            }
        }
        // Sorting by origin gives a stable order regardless of JSON key order.
        return result.sortedBy { it.origin }
    }

    private fun safeRoot(raw: String): JSONObject {
        // Text that does not parse as a JSON object falls back to an empty object instead of
        // throwing.
        return runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
    }
}
