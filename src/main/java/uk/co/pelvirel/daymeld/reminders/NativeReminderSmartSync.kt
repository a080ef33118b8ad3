/*
 * Keeps the device's reminder schedule in step with a server and registers the device's push token
 * with it, running both as WorkManager one-time jobs that need a network connection. Credentials
 * (a WebView cookie header, a native sync token) and the FCM token come in through the remember
 * methods, which save them in one private SharedPreferences file and may queue a push-registration
 * job; enqueue queues a throttled sync job. syncNow and registerPushTokenNow do the blocking work
 * and turn each outcome into a ListenableWorker success or retry. A sync first asks the version
 * endpoint and downloads the feed only when the server's version is newer than the one
 * ReminderStore recorded. Alarm-mode reminders are held back while ReminderLaunchAccess reports
 * missing requirements.
 */
package uk.co.pelvirel.daymeld.reminders

import android.content.Context
import android.os.Build
import android.util.Log
import android.webkit.CookieManager
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.google.firebase.messaging.FirebaseMessaging
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import uk.co.pelvirel.daymeld.BuildConfig

/**
 * Singleton with no in-memory state: everything lasting lives in the PREFS file and in
 * ReminderStore, so the public methods reach state only through the applicationContext they
 * resolve.
 */
object NativeReminderSmartSync {
    private const val LOG_TAG = "MurtNativeSync"
    /**
     * Input-data key carrying the caller's reason, cut to 80 characters, on both kinds of queued
     * work request.
     */
    const val KEY_REASON = "reason"

    /**
     * Private preferences file holding the credentials, the FCM token and the throttling
     * timestamps; its text matches UNIQUE_WORK, but preference files and unique work names are
     * separate namespaces.
     */
    private const val PREFS = "native-reminder-smart-sync"
    private const val KEY_COOKIE_HEADER = "cookie_header"
    private const val KEY_NATIVE_SYNC_TOKEN = "native_sync_token"
    private const val KEY_FCM_TOKEN = "fcm_token"
    private const val KEY_LAST_PUSH_REGISTER_AT = "last_push_register_at"
    /**
     * Holds the SHA-256 hex of the FCM token last registered with an ok response; it is compared
     * with the current token's hash to detect a change.
     */
    private const val KEY_LAST_PUSH_REGISTER_TOKEN_HASH = "last_push_register_token_hash"
    private const val KEY_LAST_ENQUEUE_AT = "last_enqueue_at"
    private const val UNIQUE_WORK = "native-reminder-smart-sync"
    private const val UNIQUE_PERIODIC_WORK = "native-reminder-smart-sync-periodic"
    private const val UNIQUE_PUSH_REGISTRATION = "native-reminder-push-registration"
    /**
     * Non-forced enqueue calls that come closer together than this 5 s window are dropped.
     */
    private const val MIN_PASSIVE_ENQUEUE_INTERVAL_MS = 5_000L
    /**
     * Six hours in milliseconds; an unchanged, unforced token is registered again no sooner than
     * this.
     */
    private const val MIN_PUSH_REGISTER_INTERVAL_MS = 21_600_000L

    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 15_000

    /**
     * Null or blank headers are ignored. Otherwise the header is stored as given, without
     * trimming, and an unforced registration is queued, which runs only if the token hash changed
     * or six hours have passed.
     */
    fun rememberCookieHeader(context: Context, cookieHeader: String?) {
        if (cookieHeader.isNullOrBlank()) return
        storeCookieHeader(context.applicationContext, cookieHeader)
        enqueuePushRegistration(context.applicationContext, "cookie-updated")
    }

    fun rememberNativeSyncToken(context: Context, token: String?) {
        if (token.isNullOrBlank()) return
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val nextToken = token.trim()
        // Compares against the trimmed value, so whitespace alone never counts as a change; a
        // missing stored value always counts as changed.
        val tokenChanged = prefs.getString(KEY_NATIVE_SYNC_TOKEN, null) != nextToken
        prefs.edit().putString(KEY_NATIVE_SYNC_TOKEN, nextToken).apply()
        // A changed token forces registration past the hash and six-hour checks in
        // enqueuePushRegistration.
        enqueuePushRegistration(appContext, "native-token", forcePushRegistration = tokenChanged)
    }

    fun rememberFcmToken(context: Context, token: String?) {
        if (token.isNullOrBlank()) return
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val nextToken = token.trim()
        val tokenChanged = prefs.getString(KEY_FCM_TOKEN, null) != nextToken
        prefs.edit().putString(KEY_FCM_TOKEN, nextToken).apply()
        Log.i(LOG_TAG, "FCM token stored for native reminder sync changed=$tokenChanged")
        // Same rule as the sync token: a changed FCM token forces registration, and an unchanged
        // one falls back to the hash and interval checks.
        enqueuePushRegistration(appContext, "fcm-token", forcePushRegistration = tokenChanged)
    }

    fun refreshPushToken(context: Context) {
        val appContext = context.applicationContext
        // The token is fetched asynchronously, and the success listener stores it later through
        // rememberFcmToken. runCatching only swallows exceptions thrown while getting the instance
        // or attaching the listeners; a failed task reaches the failure listener instead.
        runCatching {
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token -> rememberFcmToken(appContext, token) }
                .addOnFailureListener { error -> Log.w(LOG_TAG, "FCM token refresh failed", error) }
        }
    }

    fun enqueue(context: Context, reason: String, force: Boolean = false, expedited: Boolean = false) {
        // Every exception is swallowed, so callers never see a failed enqueue; return@runCatching
        // below leaves only this lambda.
        runCatching {
            val appContext = context.applicationContext
            val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            val lastEnqueueAt = prefs.getLong(KEY_LAST_ENQUEUE_AT, 0L)
            // Example: a last enqueue at 7 000 ms and now at 10 000 ms differ by 3 000, which is
            // under 5 000, so a non-forced call stops here; the very first call compares against 0
            // and passes.
            if (!force && now - lastEnqueueAt < MIN_PASSIVE_ENQUEUE_INTERVAL_MS) return@runCatching
            // The time is written even for forced calls, so a forced enqueue restarts the 5 s
            // quiet window for passive calls.
            prefs.edit().putLong(KEY_LAST_ENQUEUE_AT, now).apply()

            val request = OneTimeWorkRequest.Builder(NativeReminderSyncWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setInputData(
                    workDataOf(
                        KEY_REASON to reason.take(80)
                    )
                )
                .addTag(UNIQUE_WORK)
                .apply {
                    // With RUN_AS_NON_EXPEDITED_WORK_REQUEST, the job runs as ordinary work when
                    // the expedited quota is used up instead of being rejected.
                    if (expedited) {
                        setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    }
                }
                .build()

            // REPLACE cancels any pending or running sync under UNIQUE_WORK, so at most one sync
            // job exists and the newest reason wins.
            WorkManager.getInstance(appContext)
                .enqueueUniqueWork(
                    UNIQUE_WORK,
                    ExistingWorkPolicy.REPLACE,
                    request
                )
            Log.i(LOG_TAG, "Native reminder sync enqueued reason=${reason.take(80)} force=$force expedited=$expedited")
        }
    }

    /**
     * Schedules nothing: it only cancels work queued under UNIQUE_PERIODIC_WORK.
     */
    fun schedulePeriodic(context: Context) {
        runCatching {
            WorkManager.getInstance(context.applicationContext)
                .cancelUniqueWork(UNIQUE_PERIODIC_WORK)
            Log.i(LOG_TAG, "Native reminder periodic polling disabled; cancelled legacy periodic work")
        }
    }

    /**
     * Runs one blocking sync pass. It returns success when done or when retrying cannot help (no
     * credentials, authentication failure), and retry for failed responses or any thrown error;
     * each exit writes a status to ReminderStore under syncRunId.
     */
    fun syncNow(context: Context, reason: String): ListenableWorker.Result {
        Log.i(LOG_TAG, "Native reminder sync started reason=${reason.take(80)}")
        val appContext = context.applicationContext
        val cookieHeader = cookieHeader(appContext)
        val nativeSyncToken = nativeSyncToken(appContext)
        // Either credential is enough. With neither, success stops WorkManager from repeating a
        // run that could not authenticate.
        if (cookieHeader.isNullOrBlank() && nativeSyncToken.isNullOrBlank()) {
            Log.i(LOG_TAG, "Native reminder sync skipped; authentication not available")
            return ListenableWorker.Result.success()
        }
        val store = ReminderStore(appContext)
        // Example: reason "boot" gives "smart-sync-boot"; longer reasons are cut to 48 characters.
        val syncRunId = "smart-sync-${reason.take(48)}"
        store.markSmartSyncAttempt(syncRunId)

        // runCatching is inline, so the returns inside this block exit syncNow directly; only
        // thrown exceptions, such as network errors, timeouts or malformed JSON from requestJson,
        // reach getOrElse.
        return runCatching {
            val versionResult = requestJson("/ajax/native/reminders/version", cookieHeader, nativeSyncToken)
            if (versionResult == null) {
                store.markSmartSyncStatus("Retry: no version response", syncRunId)
                return ListenableWorker.Result.retry()
            }
            // Authentication failures end in success, not retry, because repeating the call with
            // the same stored credentials would fail the same way.
            if (versionResult.isAuthFailure()) {
                store.markSmartSyncStatus("Authentication needed", syncRunId)
                return ListenableWorker.Result.success()
            }
            if (versionResult.optBoolean("ok", false).not()) {
                store.markSmartSyncStatus("Retry: version endpoint failed", syncRunId)
                return ListenableWorker.Result.retry()
            }

            val remoteVersion = versionResult.extractVersion()
            // A version of 0 means data.sync.version was missing and never counts as up to date.
            // Example: remote 12 with stored 12 stops here; remote 13, or 0, goes on to fetch the
            // feed.
            if (remoteVersion > 0L && remoteVersion <= store.lastServerVersion()) {
                store.markSmartSyncStatus("Up to date at server version $remoteVersion", syncRunId)
                enqueuePushRegistration(appContext, "sync-up-to-date")
                Log.i(LOG_TAG, "Native reminder sync already up to date serverVersion=$remoteVersion")
                return ListenableWorker.Result.success()
            }

            val feedResult = requestJson("/ajax/native/reminders/feed?limit=300", cookieHeader, nativeSyncToken)
            if (feedResult == null) {
                store.markSmartSyncStatus("Retry: no feed response", syncRunId)
                return ListenableWorker.Result.retry()
            }
            if (feedResult.isAuthFailure()) {
                store.markSmartSyncStatus("Authentication needed", syncRunId)
                return ListenableWorker.Result.success()
            }
            if (feedResult.optBoolean("ok", false).not()) {
                store.markSmartSyncStatus("Retry: feed endpoint failed", syncRunId)
                return ListenableWorker.Result.retry()
            }

            val data = feedResult.optJSONObject("data") ?: JSONObject()
            val reminders = data.optJSONArray("reminders") ?: JSONArray()
            // Requirements are checked only when at least one reminder uses alarm mode, so a feed
            // of only standard reminders never calls ReminderLaunchAccess.
            val hasAlarmMode = reminders.containsAlarmMode()
            val alarmMissing = if (hasAlarmMode) {
                ReminderLaunchAccess.missingAlarmArmRequirementLabels(appContext)
            } else {
                emptyList()
            }
            // Alarm-mode reminders are held back until the required permissions are granted.
            val storedReminders = if (alarmMissing.isEmpty()) {
                reminders
            } else {
                reminders.remindersWithoutAlarmMode()
            }
            // The schedule is replaced even while alarm reminders are held back, so standard
            // reminders stay current while requirements are missing.
            ReminderScheduler(appContext).replaceSchedule(storedReminders, syncRunId)
            // Prefers the feed's own version and falls back to the version endpoint's value when
            // the feed reports 0 or none.
            val syncedVersion = feedResult.extractVersion().takeIf { it > 0L } ?: remoteVersion
            // On this path the server version is not recorded, so the next sync's version check
            // cannot report up to date and fetches the feed again, which picks up alarm reminders
            // once the requirements are met.
            if (alarmMissing.isNotEmpty()) {
                val label = alarmMissing.joinToString()
                store.markSmartSyncStatus("Permission required before alarm sync: $label", syncRunId)
                enqueuePushRegistration(appContext, "sync-permission-required")
                Log.w(LOG_TAG, "Native reminder sync held alarm-mode reminders missing=$label")
                return ListenableWorker.Result.success()
            }
            // Recorded only after a full schedule, so later runs skip the feed until the server's
            // version moves past this one.
            store.markServerVersion(syncedVersion, syncRunId)
            // Counts every reminder in the feed, which on this path equals the stored set.
            store.markSmartSyncStatus("Synced ${reminders.length()} reminders at server version $syncedVersion", syncRunId)
            enqueuePushRegistration(appContext, "sync-complete")
            Log.i(LOG_TAG, "Native reminder sync completed reminders=${reminders.length()} serverVersion=$syncedVersion")
            ListenableWorker.Result.success()
        }.getOrElse { error ->
            store.markSmartSyncStatus("Retry: ${error.message ?: error.javaClass.simpleName}", syncRunId)
            // The status written just above carries the error message, or the class name when
            // there is none; WorkManager is then asked to retry.
            Log.w(LOG_TAG, "Native reminder sync failed reason=${reason.take(80)}", error)
            ListenableWorker.Result.retry()
        }
    }

    /**
     * Posts the stored FCM token to the push register endpoint. It returns success silently when
     * either the FCM token or the native sync token is missing, because both are required; the
     * cookie is optional.
     */
    fun registerPushTokenNow(context: Context, reason: String): ListenableWorker.Result {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val token = prefs.getString(KEY_FCM_TOKEN, null)?.takeIf { it.isNotBlank() } ?: return ListenableWorker.Result.success()
        val nativeSyncToken = nativeSyncToken(appContext) ?: return ListenableWorker.Result.success()
        val cookieHeader = cookieHeader(appContext)
        val store = ReminderStore(appContext)
        val syncRunId = "push-register-${reason.take(40)}"

        return runCatching {
            // The payload sends the token, a fixed platform, the app version, the device label and
            // the last server version recorded by ReminderStore.
            val payload = JSONObject()
                .put("device_token", token)
                .put("platform", "android")
                .put("app_version", BuildConfig.VERSION_NAME)
                .put("device_label", deviceLabel())
                .put("last_sync_version", store.lastServerVersion())
            val result = requestJson(
                path = "/ajax/native/push/register",
                cookieHeader = cookieHeader,
                nativeSyncToken = nativeSyncToken,
                method = "POST",
                payload = payload
            )
            if (result == null) {
                store.markSmartSyncStatus("Retry: no push registration response", syncRunId)
                return ListenableWorker.Result.retry()
            }
            if (result.isAuthFailure()) {
                store.markSmartSyncStatus("Push registration needs authentication", syncRunId)
                return ListenableWorker.Result.success()
            }
            if (result.optBoolean("ok", false).not()) {
                store.markSmartSyncStatus("Retry: push registration failed", syncRunId)
                return ListenableWorker.Result.retry()
            }

            val data = result.optJSONObject("data") ?: JSONObject()
            // The time and token hash are saved only after an ok response, so after a failed
            // attempt enqueuePushRegistration still sees a changed token and queues registration
            // again on its next call.
            prefs.edit()
                .putLong(KEY_LAST_PUSH_REGISTER_AT, System.currentTimeMillis())
                .putString(KEY_LAST_PUSH_REGISTER_TOKEN_HASH, token.sha256())
                .apply()
            // push_configured defaults to false when data lacks it, which gives the "not
            // configured" status even though registration succeeded.
            val pushConfigured = data.optBoolean("push_configured", false)
            store.markSmartSyncStatus(
                if (pushConfigured) "Push token registered" else "Push token registered; server push not configured",
                syncRunId
            )
            Log.i(LOG_TAG, "Native reminder push token registered configured=$pushConfigured")
            ListenableWorker.Result.success()
        }.getOrElse { error ->
            store.markSmartSyncStatus("Retry: push registration ${error.message ?: error.javaClass.simpleName}", syncRunId)
            Log.w(LOG_TAG, "Native reminder push registration failed reason=${reason.take(80)}", error)
            ListenableWorker.Result.retry()
        }
    }

    /**
     * Queues a push-registration job only when an FCM token and a native sync token are both
     * stored and the call is forced, the token's hash differs from the last registered one, or six
     * hours have passed. Example: last registration at t with the same token, called unforced at
     * t+1 h, queues nothing; at t+6 h it queues.
     */
    private fun enqueuePushRegistration(
        context: Context,
        reason: String,
        forcePushRegistration: Boolean = false
    ) {
        runCatching {
            val appContext = context.applicationContext
            val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val token = prefs.getString(KEY_FCM_TOKEN, null)?.takeIf { it.isNotBlank() } ?: return@runCatching
            val nativeSyncToken = nativeSyncToken(appContext)
            if (nativeSyncToken.isNullOrBlank()) return@runCatching

            val now = System.currentTimeMillis()
            val tokenHash = token.sha256()
            val lastTokenHash = prefs.getString(KEY_LAST_PUSH_REGISTER_TOKEN_HASH, null)
            // A device that was never registered has no stored hash, so this is true and
            // registration is queued.
            val tokenChanged = lastTokenHash != tokenHash
            val lastPushRegisterAt = prefs.getLong(KEY_LAST_PUSH_REGISTER_AT, 0L)
            // With no stored time the value is 0, so any current clock reading makes this true.
            val dueByTime = now - lastPushRegisterAt >= MIN_PUSH_REGISTER_INTERVAL_MS
            if (!forcePushRegistration && !tokenChanged && !dueByTime) return@runCatching

            val request = OneTimeWorkRequest.Builder(NativePushRegistrationWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setInputData(workDataOf(KEY_REASON to reason.take(80)))
                .addTag(UNIQUE_PUSH_REGISTRATION)
                .build()

            // REPLACE keeps only the newest request, so its reason overrides that of any job still
            // pending.
            WorkManager.getInstance(appContext)
                .enqueueUniqueWork(
                    UNIQUE_PUSH_REGISTRATION,
                    ExistingWorkPolicy.REPLACE,
                    request
                )
        }
    }

    /**
     * Prefers the live WebView cookie for the server host and copies it into preferences, so a
     * later call with no WebView cookie can reuse the last one seen; reading the cookie therefore
     * also writes preferences.
     */
    private fun cookieHeader(context: Context): String? {
        val fromWebView = runCatching {
            CookieManager.getInstance().getCookie("https://reminders.example")
        }.getOrNull()
        if (!fromWebView.isNullOrBlank()) {
            storeCookieHeader(context, fromWebView)
            return fromWebView
        }
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_COOKIE_HEADER, null)?.takeIf { it.isNotBlank() }
    }

    private fun storeCookieHeader(context: Context, cookieHeader: String) {
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_COOKIE_HEADER, cookieHeader)
            .apply()
    }

    /**
     * Returns null for both a missing and a blank stored value, so callers need only one null
     * check.
     */
    private fun nativeSyncToken(context: Context): String? {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_NATIVE_SYNC_TOKEN, null)
            ?.takeIf { it.isNotBlank() }
    }

    private fun requestJson(path: String, cookieHeader: String?, nativeSyncToken: String?): JSONObject? {
        return requestJson(
            path = path,
            cookieHeader = cookieHeader,
            nativeSyncToken = nativeSyncToken,
            method = "GET",
            payload = null
        )
    }

    /**
     * Opens one connection per call and always disconnects in finally. Network failures, timeouts
     * and a body that is not JSON throw instead of returning, which leaves the callers'
     * runCatching to turn them into retries.
     */
    private fun requestJson(
        path: String,
        cookieHeader: String?,
        nativeSyncToken: String?,
        method: String,
        payload: JSONObject?
    ): JSONObject? {
        // The path must start with '/' and may carry a query string; it is appended directly to
        // the fixed server host.
        val connection = URL("https://reminders.example$path").openConnection() as HttpURLConnection
        return try {
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.requestMethod = method
            connection.setRequestProperty("Accept", "application/json")
            if (!cookieHeader.isNullOrBlank()) {
                connection.setRequestProperty("Cookie", cookieHeader)
            }
            if (!nativeSyncToken.isNullOrBlank()) {
                connection.setRequestProperty("X-Native-Sync-Token", nativeSyncToken)
            }
            connection.setRequestProperty("User-Agent", "DayMeld/${BuildConfig.VERSION_NAME} native-reminder-sync")
            // A body is written only for non-GET calls that have a payload. Fixed-length streaming
            // sends a Content-Length computed from the UTF-8 bytes, not the character count.
            if (method != "GET" && payload != null) {
                val body = payload.toString().toByteArray(Charsets.UTF_8)
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { output -> output.write(body) }
            }

            // Reading responseCode sends the request. Bodies for 4xx and 5xx responses come from
            // errorStream, which may be null and then gives empty text.
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream
                ?.bufferedReader()
                ?.use { it.readText() }
                .orEmpty()
            // An empty body becomes ok=false, so callers treat it as a failed endpoint and retry,
            // except a 401, which isAuthFailure catches first.
            if (text.isBlank()) {
                JSONObject().put("ok", false).put("status", status)
            } else {
                // The HTTP status is written into the parsed object and overwrites any status key
                // the server sent, so isAuthFailure can test for 401.
                JSONObject(text).put("status", status)
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Reads data.sync.version; any missing level gives 0, which callers treat as unknown.
     */
    private fun JSONObject.extractVersion(): Long {
        val data = optJSONObject("data") ?: return 0L
        val sync = data.optJSONObject("sync") ?: return 0L
        return sync.optLong("version", 0L)
    }

    /**
     * Counts as an authentication failure when the stored status is 401, or when AUTH_REQUIRED
     * appears as error.code, as a top-level error string or as data.error; a missing status counts
     * as 200.
     */
    private fun JSONObject.isAuthFailure(): Boolean {
        val error = optJSONObject("error")?.optString("code").orEmpty()
        val topError = optString("error")
        val dataError = optJSONObject("data")?.optString("error").orEmpty()
        return optInt("status", 200) == 401 ||
            error == "AUTH_REQUIRED" ||
            topError == "AUTH_REQUIRED" ||
            dataError == "AUTH_REQUIRED"
    }

    /**
     * Entries that are not objects give null from optJSONObject and count as not alarm.
     */
    private fun JSONArray.containsAlarmMode(): Boolean {
        for (index in 0 until length()) {
            if (optJSONObject(index).isAlarmMode()) return true
        }
        return false
    }

    /**
     * Builds a new array and also drops entries that are not JSON objects; the receiver array is
     * left unchanged.
     */
    private fun JSONArray.remindersWithoutAlarmMode(): JSONArray {
        val filtered = JSONArray()
        for (index in 0 until length()) {
            val reminder = optJSONObject(index) ?: continue
            if (!reminder.isAlarmMode()) filtered.put(reminder)
        }
        return filtered
    }

    /**
     * deliveryMode takes precedence over delivery_mode, and missing both means standard. The match
     * ignores case and surrounding spaces, so " Alarm " counts as alarm.
     */
    private fun JSONObject?.isAlarmMode(): Boolean {
        val reminder = this ?: return false
        return reminder.optString("deliveryMode", reminder.optString("delivery_mode", "standard"))
            .trim()
            .lowercase(Locale.ROOT) == "alarm"
    }

    /**
     * Example: manufacturer "Maker" with model " M1 " gives "Maker M1"; both blank give "Android
     * app"; the result is cut to 120 characters.
     */
    private fun deviceLabel(): String {
        val manufacturer = Build.MANUFACTURER?.trim().orEmpty()
        val model = Build.MODEL?.trim().orEmpty()
        return listOf(manufacturer, model)
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .ifBlank { "Android app" }
            .take(120)
    }

    /**
     * Returns the lowercase hex SHA-256 of the UTF-8 bytes, always 64 characters; masking with
     * 0xff stops negative bytes from being formatted as sign-extended values.
     */
    private fun String.sha256(): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }
}
