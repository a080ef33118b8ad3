package uk.co.pelvirel.daymeld

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNotificationManager
import uk.co.pelvirel.daymeld.host.AndroidHost

val appContext: Application
    get() = RuntimeEnvironment.getApplication()

/** Runs the main looper until the condition holds, as background work finishes. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    // A wall-clock deadline, as background work runs on real threads outside the looper.
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Idle before each check so results posted to the main thread land first.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "Timed out waiting" }
        // Gives background threads time between passes.
        Thread.sleep(20)
    }
}

/**
 * A fresh app process on a device with a validated network. The JVM outlives each test's app, so
 * the preferences DataStore of the one before is dropped too, as a new process would have none.
 */
fun startApp() {
    // The DataStore is cached by a file-level delegate; these reflective names follow the property
    // and file names, so renaming either breaks this.
    val delegate = Class.forName("uk.co.pelvirel.daymeld.data.AppPreferencesRepositoryKt")
        .getDeclaredField("appPreferencesDataStore\$delegate").apply { isAccessible = true }.get(null)
    // Clearing the cached INSTANCE makes the next access build a new DataStore.
    delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
    val connectivity = appContext.getSystemService(ConnectivityManager::class.java)
    // Wi-Fi with internet, marked validated.
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    AndroidHost.startProcess(appContext)
}

fun grant(vararg permissions: String) = shadowOf(appContext).grantPermissions(*permissions)

fun grantNotifications() = grant(Manifest.permission.POST_NOTIFICATIONS)

/** Starts MainActivity and waits for its first page load. */
fun launchMain(intent: Intent? = null): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    // setup returns before the first load starts.
    waitUntil { shadowOf(activity.binding.webView).lastLoadedUrl != null }
    return activity
}

/** Calls the bridge as the page does and returns the answer handed back to the page. */
fun MainActivity.bridgeRequest(feature: String, action: String, payload: String, requestId: String): JSONObject {
    val webView = shadowOf(binding.webView)
    (webView.getJavascriptInterface(JavaScriptBridge.NAME) as JavaScriptBridge).request(feature, action, payload, requestId)
    // Answers are matched by requestId, so other callbacks are passed over.
    waitUntil { webView.lastEvaluatedJavascript.orEmpty().contains("\"requestId\":\"$requestId\"") }
    // Strips the call wrapper, e.g. MurtBridgeCallback({...}); leaves {...}.
    return JSONObject(webView.lastEvaluatedJavascript.substringAfter("MurtBridgeCallback(").substringBeforeLast(");"))
}

/**
 * Depth first, parent before children, and includes the view itself.
 */
fun View.descendants(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).descendants() } } ?: emptyList())

/** Android answers whether the app may show full-screen intents; Robolectric has no setting for it. */
@Implements(NotificationManager::class)
class FullScreenIntentShadow : ShadowNotificationManager() {
    // Only shadowed from API 34, where the platform call exists.
    @Implementation(minSdk = 34)
    protected fun canUseFullScreenIntent(): Boolean = allowed

    companion object {
        /**
         * Shared by every test in the JVM, so each test sets the value it needs.
         */
        var allowed = false
    }
}
