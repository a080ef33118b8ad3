/*
 * Persists the given URL through the activity's preferences repository as the last loaded page.
 */
package uk.co.pelvirel.daymeld

internal suspend fun MainActivity.saveLastLoadedUrl(url: String) {
    preferencesRepository.setLastLoadedUrl(url)
}
