/*
 * Hosts the web app in a WebView and holds the state shared by the bridge, the launch steps and
 * the settings screen: the current URL, the parked permission callback, the queue of requests
 * waiting on the grant dialog, the settings view and the alert controllers. Stored preferences are
 * collected while the activity lives. The first emission picks the start URL and then runs the
 * launch steps and the update check. The web view clients keep the loading, progress and error
 * overlays in step with main-frame loads, and record each loaded page's URL and cookies.
 */
package uk.co.pelvirel.daymeld

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import uk.co.pelvirel.daymeld.alerts.SoundController
import uk.co.pelvirel.daymeld.alerts.TorchController
import uk.co.pelvirel.daymeld.alerts.VibrationController
import uk.co.pelvirel.daymeld.data.AppPreferencesRepository
import uk.co.pelvirel.daymeld.databinding.ActivityMainBinding
import uk.co.pelvirel.daymeld.reminders.NativeReminderSmartSync
import uk.co.pelvirel.daymeld.update.AppUpdateInfo

class MainActivity : AppCompatActivity() {
    internal lateinit var binding: ActivityMainBinding
    internal lateinit var preferencesRepository: AppPreferencesRepository
    internal var savedStartUrl = ""
    internal var currentUrl: String? = null
    internal var lastBridgeError = ""
    internal var firstRunCompleted = false

    /**
     * Main-thread handler shared with the sound and torch controllers and used for delayed work.
     */
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * Controllers are created on first use. onDestroy touches sound and torch, so those two are
     * created then if they were never used.
     */
    internal val soundController by lazy { SoundController(this, handler) }
    internal val torchController by lazy { TorchController(this, handler) }
    internal val vibrationController by lazy { VibrationController(this) }
    internal var settingsScreen: View? = null
    /**
     * A single slot: it is set before a permission request and cleared when the result arrives.
     */
    internal var pendingPermissionResult: ((Boolean) -> Unit)? = null
    /**
     * Replays of bridge requests that asked while the grant dialog was open.
     */
    internal val requestsWaitingForGrantDialog = mutableListOf<() -> Unit>()
    internal var availableUpdate: AppUpdateInfo? = null

    /**
     * Lets only the first preference emission load a page.
     */
    private var started = false
    /**
     * Set when the main frame fails, so onPageFinished, which still fires, does not treat the
     * failing URL as loaded.
     */
    private var mainFrameFailed = false
    /**
     * Non-null while the page shows a full-screen view; Back hides that view first.
     */
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        preferencesRepository = AppPreferencesRepository(this)
        configureWebView()
        binding.retryButton.setOnClickListener {
            mainFrameFailed = false
            binding.errorOverlay.visibility = View.GONE
            binding.loadingOverlay.visibility = View.VISIBLE
            binding.webView.reload()
        }
        lifecycleScope.launch {
            // Every emission applies the preferences again; the started flag limits the page load,
            // launch steps and update check to the first emission.
            preferencesRepository.settingsFlow.collect { state ->
                applyPreferences(state)
                if (!started) {
                    started = true
                    // A URL from a notification tap comes first, then a non-blank currentUrl, then
                    // the saved start URL.
                    loadPage(notificationUrl(intent) ?: currentUrl?.takeIf { it.isNotBlank() } ?: savedStartUrl)
                    runLaunchPermissionSteps()
                    checkForUpdates()
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent pointing at the newest intent.
        setIntent(intent)
        // Only intents that carry a notification URL change the page. Settings are closed first so
        // the page is visible.
        notificationUrl(intent)?.let { url ->
            closeSettings()
            loadPage(url)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The slot is cleared before the call, so a callback that requests another permission, as
        // the launch steps do, can park its own.
        val callback = pendingPermissionResult ?: return
        pendingPermissionResult = null
        // An empty result array, as when the request is interrupted, counts as denied.
        callback(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
    }

    @Deprecated("Back goes through the web view's history first.")
    override fun onBackPressed() {
        // Back works from the innermost layer outward.
        when {
            customViewCallback != null -> customViewCallback?.onCustomViewHidden()
            settingsScreen != null -> closeSettings()
            binding.webView.canGoBack() -> binding.webView.goBack()
            else -> super.onBackPressed()
        }
    }

    override fun onDestroy() {
        soundController.stop()
        torchController.stopAll()
        super.onDestroy()
    }

    internal fun defaultStartUrl(): String = getString(R.string.default_start_url)

    internal fun refreshSettingsIfVisible() {
        if (settingsScreen != null) showSettings()
    }

    /**
     * Shows the loading overlay and records the URL before the load starts.
     */
    internal fun loadPage(url: String) {
        mainFrameFailed = false
        binding.errorOverlay.visibility = View.GONE
        binding.loadingOverlay.visibility = View.VISIBLE
        currentUrl = url
        binding.webView.loadUrl(url)
    }

    /**
     * Blank extras are ignored, so the start URL falls through to the other choices.
     */
    private fun notificationUrl(intent: Intent?): String? =
        intent?.getStringExtra("extra_notification_url")?.takeIf { it.isNotBlank() }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        binding.webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            // Together with the setting above, needed for onCreateWindow below to be called when
            // pages open windows.
            setSupportMultipleWindows(true)
        }
        // Registered before any page loads, so the page has the bridge from its first script.
        binding.webView.addJavascriptInterface(JavaScriptBridge(this), JavaScriptBridge.NAME)
        binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                mainFrameFailed = false
                binding.errorOverlay.visibility = View.GONE
                binding.pageProgress.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String) {
                binding.pageProgress.visibility = View.GONE
                binding.loadingOverlay.visibility = View.GONE
                // After a main-frame error, the failed URL is not stored, saved or used for
                // cookies.
                if (mainFrameFailed) return
                currentUrl = url
                lifecycleScope.launch { saveLastLoadedUrl(url) }
                // Passes the cookies the web view holds for this URL to the reminder sync.
                NativeReminderSmartSync.rememberCookieHeader(this@MainActivity, CookieManager.getInstance().getCookie(url))
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Sub-resource failures are ignored; only the page itself shows the error overlay.
                if (!request.isForMainFrame) return
                mainFrameFailed = true
                binding.loadingOverlay.visibility = View.GONE
                binding.errorOverlay.visibility = View.VISIBLE
            }
        }
        binding.webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                binding.pageProgress.progress = newProgress
            }

            // The new window is a separate WebView returned through the transport message, and
            // sendToTarget hands it to the opener.
            override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                val popup = WebView(this@MainActivity)
                popup.webViewClient = PopupWebViewClient(this@MainActivity)
                (resultMsg.obj as WebView.WebViewTransport).webView = popup
                resultMsg.sendToTarget()
                return true
            }

            // The callback is kept so Back can ask the page to leave full screen.
            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                customViewCallback = callback
                binding.customViewContainer.addView(view)
                binding.customViewContainer.visibility = View.VISIBLE
            }

            override fun onHideCustomView() {
                customViewCallback = null
                binding.customViewContainer.removeAllViews()
                binding.customViewContainer.visibility = View.GONE
            }
        }
    }
}
