/*
 * Copies a loaded settings state onto the activity. The start URL is reset to its default, and the
 * current URL changes only when a non-blank last URL was saved. The settings view is then
 * refreshed.
 */
package uk.co.pelvirel.daymeld

import uk.co.pelvirel.daymeld.model.AppSettingsState

internal fun MainActivity.applyPreferences(state: AppSettingsState) {
    savedStartUrl = defaultStartUrl()
    if (state.lastLoadedUrl.isNotBlank()) {
        currentUrl = state.lastLoadedUrl
    }
    lastBridgeError = state.lastBridgeError
    firstRunCompleted = state.firstRunCompleted
    refreshSettingsIfVisible()
}
