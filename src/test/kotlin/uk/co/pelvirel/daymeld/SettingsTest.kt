/*
 * Tests the settings screen opened through the JavaScript bridge, and the first-run dialog steps.
 * The helpers reach the screen through the bridge object registered on the WebView and wait for
 * settingsScreen to be set. They then search the screen's flattened view tree by id or by label.
 * Dialogs are read through ShadowDialog's latest dialog. Grants are written straight into the
 * activity's repository before the screen opens, so its first render lists them.
 */
package uk.co.pelvirel.daymeld

import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import uk.co.pelvirel.daymeld.model.BridgeFeature
import uk.co.pelvirel.daymeld.model.GrantDecision

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Before
    fun setUp() = startApp()

    /**
     * Calls the bridge as page script would; settingsScreen is set only after background work,
     * hence the wait.
     */
    private fun MainActivity.openSettings(): List<android.view.View> {
        (shadowOf(binding.webView).getJavascriptInterface(JavaScriptBridge.NAME) as JavaScriptBridge).openSettings()
        waitUntil { settingsScreen != null }
        return settingsScreen!!.descendants()
    }

    /**
     * single throws when no button, or more than one, carries the label, so labels must be unique
     * on the screen.
     */
    private fun List<android.view.View>.button(label: String) = filterIsInstance<Button>().single { it.text == label }

    /**
     * Origin labels are returned in view-tree order, which is the order the rows are shown in.
     */
    private fun List<android.view.View>.origins() = filter { it.id == R.id.originText }.map { (it as TextView).text.toString() }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Pairs the dialog's title and message; a missing view yields the string "null", because
     * toString is called on the nullable result.
     */
    private fun AlertDialog.texts() =
        findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString() to findViewById<TextView>(android.R.id.message)?.text.toString()

    @Test
    fun theScreenOpensFromTheBridgeShowsTheStoredGrantsAndRevokeClearsOne() {
        val activity = launchMain()
        runBlocking {
            activity.preferencesRepository.setOriginDecision("https://calendar.example", BridgeFeature.Sound, GrantDecision.AllowAlways)
            activity.preferencesRepository.setOriginDecision("https://other.example", BridgeFeature.Vibration, GrantDecision.DenyAlways)
        }
        val screen = activity.openSettings()
        assertEquals(listOf("https://calendar.example", "https://other.example"), screen.origins())
        assertTrue(screen.any { it is TextView && it.text == "Vibration: DenyAlways" })
        screen.filter { it.id == R.id.revokeButton }[1].performClick()
        // The rows are rebuilt after the revoke finishes in the background, so the test polls a
        // fresh view tree.
        waitUntil { activity.settingsScreen!!.descendants().origins() == listOf("https://calendar.example") }
        assertEquals(emptyList<Any>(), runBlocking { activity.preferencesRepository.currentState().grants.filter { it.origin == "https://other.example" } })
    }

    @Test
    fun syncNowEnqueuesASync() {
        val activity = launchMain()
        activity.openSettings().button("Sync now").performClick()
        // The unique work name must match the one the Sync now button enqueues under; a single
        // entry shows exactly one enqueue.
        val work = WorkManager.getInstance(appContext).getWorkInfosForUniqueWork("native-reminder-smart-sync").get()
        assertEquals(1, work.size)
    }

    @Test
    fun theLaunchStepsShowTheFirstMissingRequirementSkipAGrantedOneAndEndWithTheFirstRun() {
        launchMain()
        // Without notification permission there are five steps, and the first asks for
        // notifications.
        assertEquals("Allow notifications" to "Step 1 of 5\n\nReminders arrive as notifications, so DayMeld needs to post them.", latestDialog().texts())
        // The negative button skips the step; idling the looper lets the next dialog be shown.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("Allow full-screen alarms", latestDialog().texts().first)
        // After the grant, a new launch skips the notification step, so the count drops from 5 to
        // 4.
        grantNotifications()
        val activity = launchMain()
        assertTrue(latestDialog().texts().let { it.first == "Allow full-screen alarms" && it.second.startsWith("Step 1 of 4") })
        // Four skips pass the remaining steps and bring up the summary dialog, which marks the
        // first run complete in the background.
        repeat(4) {
            latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        val summary = latestDialog()
        waitUntil { runBlocking { activity.preferencesRepository.currentState().firstRunCompleted } }
        launchMain()
        // Once the first run is complete, a later launch shows no dialog, so the latest dialog is
        // still the summary.
        assertSame(summary, latestDialog())
    }
}
