/*
 * Immutable snapshot of saved and last-loaded URLs, the last bridge error and per-origin feature
 * grants.
 */
package uk.co.pelvirel.daymeld.model

data class AppSettingsState(
    val savedStartUrl: String,
    val lastLoadedUrl: String,
    val lastBridgeError: String,
    val firstRunCompleted: Boolean,
    val grants: List<OriginGrantEntry>,
)
