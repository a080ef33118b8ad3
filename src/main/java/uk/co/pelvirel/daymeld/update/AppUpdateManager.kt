package uk.co.pelvirel.daymeld.update

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.DateFormat
import java.time.OffsetDateTime
import java.util.Date
import org.json.JSONObject
import uk.co.pelvirel.daymeld.BuildConfig
import uk.co.pelvirel.daymeld.R

/**
 * Checks the release feed, downloads a newer APK and hands it to the Android installer. The
 * network calls block, so callers run them off the main thread.
 */
class AppUpdateManager(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun check(): AppUpdateCheckResult {
        if (!BuildConfig.ENABLE_SELF_UPDATES) {
            setStatus(appContext.getString(R.string.updates_disabled))
            return AppUpdateCheckResult.Disabled
        }
        return runCatching {
            val info = parseFeed(JSONObject(readText(BuildConfig.APP_UPDATE_FEED_URL)))
            prefs.edit()
                .putLong(KEY_LAST_CHECK_AT, System.currentTimeMillis())
                .putString(KEY_LATEST_VERSION, info.displayVersion)
                .apply()
            if (info.packageName == BuildConfig.APPLICATION_ID &&
                info.channel == BuildConfig.APP_UPDATE_CHANNEL &&
                info.versionCode > BuildConfig.VERSION_CODE
            ) {
                setStatus(appContext.getString(R.string.updates_available_title) + ": " + info.displayVersion)
                AppUpdateCheckResult.Available(info)
            } else {
                setStatus(appContext.getString(R.string.updates_up_to_date))
                AppUpdateCheckResult.UpToDate
            }
        }.getOrElse { error ->
            val reason = error.message ?: error.javaClass.simpleName
            setStatus(appContext.getString(R.string.updates_check_failed, reason))
            AppUpdateCheckResult.Error(reason)
        }
    }

    fun lastCheckDisplay(): String {
        val at = prefs.getLong(KEY_LAST_CHECK_AT, 0L)
        if (at <= 0L) return "Never"
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(at))
    }

    fun latestVersion(): String = prefs.getString(KEY_LATEST_VERSION, null) ?: BuildConfig.VERSION_NAME

    fun status(): String = prefs.getString(KEY_STATUS, null) ?: "Not checked yet"

    fun setStatus(status: String) {
        prefs.edit().putString(KEY_STATUS, status).apply()
    }

    /**
     * Writes the APK into the FileProvider's updates folder and refuses it, deleting the file,
     * when its size or sha256 differs from the feed. onProgress gets bytes so far and the total
     * (0 when unknown); a true isCancelled() stops the download.
     */
    fun download(info: AppUpdateInfo, onProgress: (Long, Long) -> Unit, isCancelled: () -> Boolean): File {
        val apk = File(File(appContext.cacheDir, "updates").apply { mkdirs() }, "update-${info.versionCode}.apk")
        val connection = URL(info.downloadUrl).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}")
            val total = info.sizeBytes.takeIf { it > 0L } ?: connection.contentLengthLong.coerceAtLeast(0L)
            val digest = MessageDigest.getInstance("SHA-256")
            var done = 0L
            connection.inputStream.use { input ->
                apk.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        if (isCancelled()) throw IOException(appContext.getString(R.string.updates_download_cancelled))
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        done += read
                        onProgress(done, total)
                    }
                }
            }
            val sha256 = digest.digest().joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
            if (info.sizeBytes > 0L && done != info.sizeBytes) throw IOException("Size mismatch: $done bytes, expected ${info.sizeBytes}")
            if (!sha256.equals(info.sha256, ignoreCase = true)) throw IOException("Checksum mismatch")
            return apk
        } catch (error: Exception) {
            apk.delete()
            throw error
        } finally {
            connection.disconnect()
        }
    }

    fun canInstallPackages(): Boolean = appContext.packageManager.canRequestPackageInstalls()

    /**
     * Opens the installer on the APK and marks a relaunch as pending for AppUpdatedReceiver.
     */
    fun install(activity: Activity, apk: File) {
        val uri = FileProvider.getUriForFile(appContext, "${appContext.packageName}.fileprovider", apk)
        prefs.edit().putBoolean(KEY_RELAUNCH_PENDING, true).apply()
        activity.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }

    fun shouldRelaunchAfterUpdate(): Boolean = prefs.getBoolean(KEY_RELAUNCH_PENDING, false)

    fun clearRelaunchAfterUpdatePending() {
        prefs.edit().putBoolean(KEY_RELAUNCH_PENDING, false).apply()
    }

    private fun readText(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        return try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.setRequestProperty("Accept", "application/json")
            if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}")
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private fun parseFeed(json: JSONObject): AppUpdateInfo {
        val notes = json.optJSONArray("releaseNotes")
        return AppUpdateInfo(
            packageName = json.getString("packageName"),
            versionCode = json.getLong("versionCode"),
            versionName = json.getString("versionName"),
            channel = json.optString("channel", BuildConfig.APP_UPDATE_CHANNEL),
            summary = json.optString("summary"),
            downloadUrl = json.getString("downloadUrl"),
            publicPageUrl = json.optString("publicPageUrl", BuildConfig.APP_UPDATE_PUBLIC_PAGE_URL),
            sha256 = json.getString("sha256"),
            sizeBytes = json.optLong("sizeBytes", 0L),
            publishedAt = json.optString("publishedAt"),
            forceUpdate = json.optBoolean("forceUpdate", false),
            releaseNotes = List(notes?.length() ?: 0) { index -> notes!!.optString(index) }.filter { it.isNotBlank() },
        )
    }

    private companion object {
        const val PREFS = "app-updates"
        const val KEY_LAST_CHECK_AT = "last_check_at"
        const val KEY_LATEST_VERSION = "latest_version"
        const val KEY_STATUS = "status"
        const val KEY_RELAUNCH_PENDING = "relaunch_pending"
        const val TIMEOUT_MS = 15_000
    }
}

/**
 * An ISO-8601 time such as 2026-11-30T09:15:00Z in the device's locale and zone; anything else is
 * shown as given.
 */
fun formatPublishedTimestamp(publishedAt: String): String {
    if (publishedAt.isBlank()) return ""
    return runCatching {
        val instant = OffsetDateTime.parse(publishedAt.trim()).toInstant()
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date.from(instant))
    }.getOrDefault(publishedAt)
}
