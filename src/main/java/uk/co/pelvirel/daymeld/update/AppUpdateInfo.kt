/*
 * Describes one update release with its version, download, checksum and release-note data; two
 * getters derive display text from it.
 */
package uk.co.pelvirel.daymeld.update

data class AppUpdateInfo(
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val channel: String,
    val summary: String,
    val downloadUrl: String,
    val publicPageUrl: String,
    val sha256: String,
    val sizeBytes: Long,
    val publishedAt: String,
    val forceUpdate: Boolean,
    val releaseNotes: List<String>,
) {
    val displayVersion: String
        get() = versionName
    /**
     * Formatted from publishedAt on every read; nothing is cached.
     */
    val publishedDisplay: String
        get() = formatPublishedTimestamp(publishedAt)
}
