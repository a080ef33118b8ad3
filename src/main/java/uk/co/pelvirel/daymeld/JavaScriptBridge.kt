/*
 * Lets the page in the web view call native features and get its answer back by request id. The
 * interface methods are called on a WebView thread, so each moves to the UI thread before
 * handleBridgeRequest resolves the wire name, checks the build flag and looks up the stored grant
 * for the page's origin. An Ask decision shows the grant overlay, and other asks queue while it is
 * open. An allowed request then passes the Android runtime permission check before
 * runBridgeFeature dispatches on the feature and action pair. Answers go through answerBridge or
 * answerBridgeError, which call window.MurtBridgeCallback in the page.
 */
package uk.co.pelvirel.daymeld

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.json.JSONTokener
import uk.co.pelvirel.daymeld.model.BridgeFeature
import uk.co.pelvirel.daymeld.model.GrantDecision
import uk.co.pelvirel.daymeld.notifications.NotificationHelper
import uk.co.pelvirel.daymeld.reminders.NativeReminderSmartSync
import uk.co.pelvirel.daymeld.reminders.ReminderLaunchAccess
import uk.co.pelvirel.daymeld.reminders.ReminderStore
import uk.co.pelvirel.daymeld.util.UrlUtils

/**
 * The page's way to the native features, as window.MurtBridge. Every request is answered once by
 * a call to window.MurtBridgeCallback({requestId, ok, result | error}).
 */
internal class JavaScriptBridge(private val activity: MainActivity) {
    /**
     * Called by page JavaScript on a WebView thread, not the main thread, hence runOnUiThread
     * before touching views or the activity's state.
     */
    @JavascriptInterface
    fun request(feature: String, action: String, payload: String?, requestId: String) {
        activity.runOnUiThread { activity.handleBridgeRequest(feature, action, payload, requestId) }
    }

    @JavascriptInterface
    fun openSettings() {
        activity.runOnUiThread { activity.showSettings() }
    }

    companion object {
        /**
         * The global name under which the page sees this object.
         */
        const val NAME = "MurtBridge"
    }
}

/**
 * Build-time switches: a disabled feature is refused before any grant or permission is looked at.
 */
private fun BridgeFeature.isEnabled(): Boolean =
    when (this) {
        BridgeFeature.Notifications -> BuildConfig.ENABLE_NOTIFICATIONS
        BridgeFeature.Vibration -> BuildConfig.ENABLE_VIBRATION
        BridgeFeature.KeepAwake -> BuildConfig.ENABLE_KEEP_AWAKE
        BridgeFeature.Flashlight -> BuildConfig.ENABLE_FLASHLIGHT
        BridgeFeature.Sound -> BuildConfig.ENABLE_SOUND
        BridgeFeature.ScheduledReminders -> BuildConfig.ENABLE_SCHEDULED_REMINDERS
    }

/**
 * Only two features need a runtime permission. Notifications need one only from API 33 (TIRAMISU),
 * so on older versions they run without asking.
 */
private fun BridgeFeature.androidPermission(): String? =
    when {
        this == BridgeFeature.Notifications && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> Manifest.permission.POST_NOTIFICATIONS
        this == BridgeFeature.Flashlight -> Manifest.permission.CAMERA
        else -> null
    }

/**
 * Example: a feature name that fromWireName does not know is answered with ok false and "Unknown
 * feature: <name>", and nothing else runs.
 */
internal fun MainActivity.handleBridgeRequest(featureName: String, action: String, payloadRaw: String?, requestId: String) {
    val feature = BridgeFeature.fromWireName(featureName)
        ?: return answerBridgeError(requestId, "Unknown feature: $featureName")
    if (!feature.isEnabled()) {
        return answerBridgeError(requestId, getString(R.string.feature_disabled_message, feature.label))
    }
    // A payload that fails to parse becomes null instead of failing the request; each action reads
    // what it needs from it.
    val payload = runCatching { JSONTokener(payloadRaw.orEmpty()).nextValue() }.getOrNull()
    // Grants are keyed by the origin of the URL the web view shows, with currentUrl as the
    // fallback.
    val origin = UrlUtils.originOf(binding.webView.url ?: currentUrl)
    lifecycleScope.launch {
        when (preferencesRepository.getDecision(origin, feature)) {
            GrantDecision.AllowAlways -> runWithAndroidPermission(feature, action, payload, requestId)
            GrantDecision.DenyAlways -> answerBridgeError(requestId, "${feature.label} is blocked for $origin.")
            // Only one grant dialog can be open. A second Ask request while it is visible is
            // stored as a replay of the whole request and is not answered yet.
            GrantDecision.Ask -> if (binding.grantDialogOverlay.visibility == View.VISIBLE) {
                // The dialog answers the request that opened it; this one asks again once it closes.
                requestsWaitingForGrantDialog += { handleBridgeRequest(featureName, action, payloadRaw, requestId) }
            } else showGrantDialog(origin, feature) { allowed ->
                if (allowed) {
                    runWithAndroidPermission(feature, action, payload, requestId)
                } else {
                    answerBridgeError(requestId, "${feature.label} was denied for $origin.")
                }
            }
        }
    }
}

/**
 * Fills in and shows the grant overlay and wires its buttons; onDecision receives true for Allow.
 */
private fun MainActivity.showGrantDialog(origin: String, feature: BridgeFeature, onDecision: (Boolean) -> Unit) {
    binding.grantDialogTitle.text = getString(R.string.grant_dialog_title, feature.label)
    binding.grantDialogMessage.text = getString(R.string.grant_dialog_message, origin, feature.label)
    // The listener is set before the box is reset so the Allow label follows the check box. The
    // explicit setText after it is needed because setting isChecked to its current value fires no
    // change.
    binding.grantRememberChoice.setOnCheckedChangeListener { _, remember ->
        binding.grantAllowButton.setText(if (remember) R.string.allow else R.string.allow_once)
    }
    binding.grantRememberChoice.isChecked = false
    binding.grantAllowButton.setText(R.string.allow_once)
    binding.grantDialogOverlay.visibility = View.VISIBLE
    // Each click hides the overlay first, so requests replayed below see it closed and can open it
    // again.
    fun decide(allowed: Boolean) {
        binding.grantDialogOverlay.visibility = View.GONE
        val remember = binding.grantRememberChoice.isChecked
        // The remembered decision is stored before the waiting requests are replayed. A replay for
        // the same origin and feature then finds AllowAlways or DenyAlways and is answered without
        // a dialog. When nothing is remembered, the first replay opens the dialog again and the
        // rest queue behind it.
        lifecycleScope.launch {
            if (remember) {
                preferencesRepository.setOriginDecision(
                    origin,
                    feature,
                    if (allowed) GrantDecision.AllowAlways else GrantDecision.DenyAlways,
                )
            }
            onDecision(allowed)
            // Copying and then clearing means replays that queue again add to the emptied list,
            // not to the one being walked.
            val waiting = requestsWaitingForGrantDialog.toList()
            requestsWaitingForGrantDialog.clear()
            waiting.forEach { it() }
        }
    }
    binding.grantAllowButton.setOnClickListener { decide(true) }
    binding.grantDenyButton.setOnClickListener { decide(false) }
}

/**
 * Runs at once when no permission is needed or it is already granted. Otherwise the continuation
 * is parked in pendingPermissionResult, which onRequestPermissionsResult calls with whether every
 * permission was granted.
 */
private fun MainActivity.runWithAndroidPermission(feature: BridgeFeature, action: String, payload: Any?, requestId: String) {
    val permission = feature.androidPermission()
    if (permission == null || ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
        return runBridgeFeature(feature, action, payload, requestId)
    }
    pendingPermissionResult = { granted ->
        if (granted) {
            runBridgeFeature(feature, action, payload, requestId)
        } else {
            answerBridgeError(requestId, "Android permission for ${feature.label} was not granted.")
        }
    }
    ActivityCompat.requestPermissions(this, arrayOf(permission), BRIDGE_PERMISSION_REQUEST)
}

/**
 * Dispatches on the (feature, action) pair. An action the feature doesn't handle, such as Sound
 * with "pause", is answered with "Unknown action for <wireName>: pause".
 */
private fun MainActivity.runBridgeFeature(feature: BridgeFeature, action: String, payload: Any?, requestId: String) {
    val options = payload as? JSONObject
    val answer: (JSONObject) -> Unit = { result -> answerBridge(requestId, result) }
    val fail: (String) -> Unit = { message -> answerBridgeError(requestId, message) }
    when (feature to action) {
        BridgeFeature.Notifications to "post" -> {
            val notifications = NotificationHelper(this)
            // Checked before posting, so notifications blocked for the app come back as an error
            // instead of posted true.
            if (!notifications.canPostNotifications()) return fail("Notifications are turned off for this app.")
            // The tapUrl option is resolved against the current page. The result, or an empty
            // string when there is none, is written back into the options object passed to post.
            val tapUrl = UrlUtils.resolveTapUrl(currentUrl, options?.optString("tapUrl"))
            notifications.post(
                origin = UrlUtils.originOf(currentUrl),
                title = options?.optString("title").orEmpty(),
                body = options?.optString("body").orEmpty(),
                options = (options ?: JSONObject()).put("tapUrl", tapUrl.orEmpty()),
                currentUrl = currentUrl,
            )
            answer(JSONObject().put("posted", true))
        }
        BridgeFeature.Vibration to "vibrate" ->
            if (vibrationController.vibrate(payload)) answer(JSONObject().put("vibrating", true)) else fail("Vibration request was refused.")
        BridgeFeature.Vibration to "cancel" -> answer(JSONObject().put("cancelled", vibrationController.cancel()))
        BridgeFeature.KeepAwake to "enable" -> {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            answer(JSONObject().put("keepAwake", true))
        }
        BridgeFeature.KeepAwake to "disable" -> {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            answer(JSONObject().put("keepAwake", false))
        }
        BridgeFeature.Flashlight to "execute" -> {
            val result = torchController.execute(options)
            // The controller's result is sent back as is when its ok flag is true. Otherwise its
            // message, or a fixed text if it has none, becomes the error.
            if (result.optBoolean("ok")) answer(result) else fail(result.optString("message", "Flashlight request failed."))
        }
        BridgeFeature.Flashlight to "stop" -> {
            torchController.stopAll()
            answer(JSONObject().put("active", false))
        }
        // The answer and fail callbacks go to the controller, so when this request is answered is
        // up to it.
        BridgeFeature.Sound to "play" -> soundController.play(options, answer, fail)
        BridgeFeature.Sound to "stop" -> {
            soundController.stop()
            answer(JSONObject().put("playing", false))
        }
        BridgeFeature.ScheduledReminders to "status" ->
            answer(ReminderStore(this).snapshot().toJson(ReminderLaunchAccess.canScheduleExactAlarms(this)))
        BridgeFeature.ScheduledReminders to "sync" -> {
            // Only enqueues work: the answer reports the queuing, not the sync's outcome.
            NativeReminderSmartSync.enqueue(this, "bridge", force = true)
            answer(JSONObject().put("enqueued", true))
        }
        BridgeFeature.ScheduledReminders to "setToken" -> {
            NativeReminderSmartSync.rememberNativeSyncToken(this, options?.optString("token"))
            answer(JSONObject().put("stored", true))
        }
        else -> fail("Unknown action for ${feature.wireName}: $action")
    }
}

private fun MainActivity.answerBridge(requestId: String, result: JSONObject) {
    // Shape of a success: requestId, ok true and the result object.
    deliverBridgeAnswer(JSONObject().put("requestId", requestId).put("ok", true).put("result", result))
}

private fun MainActivity.answerBridgeError(requestId: String, message: String) {
    // The message is also stored as the last bridge error, in a coroutine, alongside the reply to
    // the page.
    lifecycleScope.launch { preferencesRepository.setLastBridgeError(message) }
    deliverBridgeAnswer(JSONObject().put("requestId", requestId).put("ok", false).put("error", message))
}

private fun MainActivity.deliverBridgeAnswer(answer: JSONObject) {
    // The JSON text is inserted as a JavaScript object literal. The && guard skips the call when
    // the page defines no callback.
    binding.webView.evaluateJavascript("window.MurtBridgeCallback && window.MurtBridgeCallback($answer);", null)
}

/**
 * onRequestPermissionsResult does not check this code; the parked callback decides what a result
 * means.
 */
private const val BRIDGE_PERMISSION_REQUEST = 41
