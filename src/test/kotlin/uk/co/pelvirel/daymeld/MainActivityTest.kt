/*
 * Drives MainActivity under Robolectric and checks which URL its WebView loads: the start URL, a
 * URL from a notification intent, or the last page saved by the previous run. It also checks how
 * the loading and error overlays react to page events. Each test begins with startApp, so no saved
 * page carries over from an earlier test. Page events are simulated by calling the shadow's
 * WebViewClient callbacks directly rather than by loading real pages. The preferences repository
 * saves asynchronously, so saving is checked by polling a fresh repository with waitUntil.
 */
package uk.co.pelvirel.daymeld

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.pelvirel.daymeld.data.AppPreferencesRepository

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() = startApp()

    /**
     * lastLoadedUrl stays null until the activity calls loadUrl, which is why launchMain and the
     * tests below wait on it.
     */
    private fun MainActivity.loadedUrl() = shadowOf(binding.webView).lastLoadedUrl

    /**
     * Only isForMainFrame varies between calls; the activity's error handling is expected to react
     * to main-frame failures alone.
     */
    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse("https://calendar.example/")
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * A host-lookup failure, the kind the client gets when a page cannot be reached.
     */
    private val error = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    @Test
    fun loadsTheStartUrlBehindTheLoadingOverlay() {
        // Without extras, and with nothing saved, the first load is the start URL; the overlay
        // stays up because no onPageFinished has arrived yet.
        val activity = launchMain()
        assertEquals("https://calendar.example/", activity.loadedUrl())
        assertEquals(View.VISIBLE, activity.binding.loadingOverlay.visibility)
        assertEquals(true, activity.binding.webView.settings.javaScriptEnabled)
    }

    @Test
    fun loadsANotificationsUrlAtStartAndWhenRunning() {
        // The extra key must match the one MainActivity reads; at launch it takes the place of the
        // start URL.
        val tap = Intent(appContext, MainActivity::class.java).putExtra("extra_notification_url", "https://calendar.example/event/7")
        // buildActivity is used directly instead of launchMain so the same controller can later
        // deliver newIntent to this instance.
        val controller = Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        waitUntil { controller.get().loadedUrl() != null }
        assertEquals("https://calendar.example/event/7", controller.get().loadedUrl())
        // Settings is opened first so the test can show that a notification arriving while running
        // also closes the settings screen.
        controller.get().showSettings()
        waitUntil { controller.get().settingsScreen != null }
        // No waitUntil follows, so onNewIntent is expected to call loadUrl synchronously.
        controller.newIntent(Intent().putExtra("extra_notification_url", "https://calendar.example/event/8"))
        assertEquals("https://calendar.example/event/8", controller.get().loadedUrl())
        assertNull(controller.get().settingsScreen)
    }

    @Test
    fun aFinishedPageIsSavedAndTheNextStartLoadsIt() {
        val activity = launchMain()
        val webView = activity.binding.webView
        // Finishing a page hides the loading overlay at once and starts saving the URL in the
        // background.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://calendar.example/week/3")
        assertEquals(View.GONE, activity.binding.loadingOverlay.visibility)
        waitUntil { runBlocking { AppPreferencesRepository(appContext).currentState().lastLoadedUrl } == "https://calendar.example/week/3" }
        // A second launch in the same test keeps the stored state and loads the saved URL instead
        // of the start URL.
        assertEquals("https://calendar.example/week/3", launchMain().loadedUrl())
    }

    @Test
    fun aMainFrameLoadErrorShowsTheErrorOverlayAndRetryReloads() {
        val activity = launchMain()
        val webView = activity.binding.webView
        // A subresource failure must leave the page showing; only the main-frame call below brings
        // up the error overlay.
        shadowOf(webView).webViewClient.onReceivedError(webView, request(mainFrame = false), error)
        assertEquals(View.GONE, activity.binding.errorOverlay.visibility)
        shadowOf(webView).webViewClient.onReceivedError(webView, request(mainFrame = true), error)
        assertEquals(View.VISIBLE, activity.binding.errorOverlay.visibility)
        // Retry reloads exactly once and hides the overlay straight away, without waiting for a
        // page event.
        activity.binding.retryButton.performClick()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertEquals(View.GONE, activity.binding.errorOverlay.visibility)
    }

    @Test
    fun theNextPageAfterAFailedOneClearsTheErrorAndIsSaved() {
        val activity = launchMain()
        val webView = activity.binding.webView
        val client = shadowOf(webView).webViewClient
        client.onReceivedError(webView, request(mainFrame = true), error)
        // Starting the next navigation clears the error overlay; finishing it saves the URL as for
        // any page.
        client.onPageStarted(webView, "https://calendar.example/week/2", null)
        assertEquals(View.GONE, activity.binding.errorOverlay.visibility)
        client.onPageFinished(webView, "https://calendar.example/week/2")
        waitUntil { runBlocking { AppPreferencesRepository(appContext).currentState().lastLoadedUrl } == "https://calendar.example/week/2" }
    }
}
