package uk.co.pelvirel.daymeld

import android.Manifest
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.os.VibratorManager
import android.view.View
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import uk.co.pelvirel.daymeld.model.BridgeFeature
import uk.co.pelvirel.daymeld.model.GrantDecision
import uk.co.pelvirel.daymeld.model.OriginGrantEntry
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val origin = "https://calendar.example"
    private val grants get() = activity.preferencesRepository
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        startApp()
        activity = launchMain()
    }

    private fun decide(feature: BridgeFeature, decision: GrantDecision) = runBlocking { grants.setOriginDecision(origin, feature, decision) }

    private fun addTorchCamera() {
        grant(Manifest.permission.CAMERA)
        val camera = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(camera).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(appContext.getSystemService(CameraManager::class.java)).addCamera("0", camera)
    }

    @Test
    fun aFeatureAllowedAlwaysRunsAndAnswers() {
        decide(BridgeFeature.Vibration, GrantDecision.AllowAlways)
        val answer = activity.bridgeRequest("vibration", "vibrate", "[0, 200, 100, 200]", "r1")
        assertTrue(answer.getBoolean("ok"))
        assertTrue(shadowOf(appContext.getSystemService(VibratorManager::class.java).defaultVibrator).isVibrating)
    }

    @Test
    fun aFeatureDeniedAlwaysIsRefusedAndTheErrorKept() {
        decide(BridgeFeature.Sound, GrantDecision.DenyAlways)
        val answer = activity.bridgeRequest("sound", "play", "{\"preset\":\"alarm\"}", "r2")
        assertFalse(answer.getBoolean("ok"))
        assertEquals("Sound is blocked for https://calendar.example.", answer.getString("error"))
        waitUntil { runBlocking { grants.currentState().lastBridgeError } == answer.getString("error") }
    }

    @Test
    fun askShowsTheGrantDialogOneRequestAtATimeAndARememberedAllowIsStored() {
        val bridge = shadowOf(activity.binding.webView).getJavascriptInterface(JavaScriptBridge.NAME) as JavaScriptBridge
        val answered = { requestId: String -> shadowOf(activity.binding.webView).lastEvaluatedJavascript.orEmpty().contains("\"$requestId\"") }
        bridge.request("scheduledReminders", "status", "{}", "r3")
        waitUntil { activity.binding.grantDialogOverlay.visibility == View.VISIBLE }
        bridge.request("scheduledReminders", "status", "{}", "r3b")
        waitUntil { activity.requestsWaitingForGrantDialog.isNotEmpty() }
        activity.binding.grantAllowButton.performClick()
        waitUntil { answered("r3") && activity.binding.grantDialogOverlay.visibility == View.VISIBLE }
        assertEquals("Allow Scheduled reminders?", activity.binding.grantDialogTitle.text.toString())
        activity.binding.grantRememberChoice.isChecked = true
        assertEquals("Allow", activity.binding.grantAllowButton.text.toString())
        activity.binding.grantAllowButton.performClick()
        waitUntil { answered("r3b") }
        assertTrue(shadowOf(activity.binding.webView).lastEvaluatedJavascript.contains("\"scheduledCount\":0"))
        assertEquals(GrantDecision.AllowAlways, runBlocking { grants.getDecision(origin, BridgeFeature.ScheduledReminders) })
    }

    @Test
    fun keepAwakeIsTurnedOffInThisBuild() {
        val answer = activity.bridgeRequest("keepAwake", "enable", "{}", "r4")
        assertEquals("Keep awake is turned off in this version of the app.", answer.getString("error"))
    }

    @Test
    fun requestsTheControllersRefuseAnswerAnError() {
        decide(BridgeFeature.Flashlight, GrantDecision.AllowAlways)
        decide(BridgeFeature.Vibration, GrantDecision.AllowAlways)
        addTorchCamera()
        val torch = activity.bridgeRequest("flashlight", "execute", "{\"pattern\":[]}", "r5")
        assertEquals("Torch pattern must be a non-empty array of durations.", torch.getString("error"))
        val vibration = activity.bridgeRequest("vibration", "vibrate", "[2000, 2000, 2000, 2000, 2000]", "r6")
        assertEquals("Vibration request was refused.", vibration.getString("error"))
        val silent = activity.bridgeRequest("vibration", "vibrate", "[0]", "r7")
        assertEquals("Vibration request was refused.", silent.getString("error"))
        val repeatPastPattern = activity.bridgeRequest("vibration", "vibrate", "{\"pattern\":[100, 200],\"repeat\":2}", "r8")
        assertEquals("Vibration request was refused.", repeatPastPattern.getString("error"))
    }

    @Test
    fun theTorchTurnsOnWithoutAFlagAndStaysDarkThroughARepeatedPatternsWait() {
        decide(BridgeFeature.Flashlight, GrantDecision.AllowAlways)
        addTorchCamera()
        val cameras = shadowOf(appContext.getSystemService(CameraManager::class.java))
        assertTrue(activity.bridgeRequest("flashlight", "execute", "{\"strength\":2}", "r9").getJSONObject("result").getBoolean("active"))
        assertTrue(cameras.getTorchMode("0"))
        activity.bridgeRequest("flashlight", "execute", "{\"pattern\":[100, 100, 100],\"repeat\":true}", "r10")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
        assertTrue(cameras.getTorchMode("0"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertFalse(cameras.getTorchMode("0"))
    }

    @Test
    fun theGrantStoreReadsCorruptAndUnknownEntriesSafely() {
        assertEquals(emptyList<OriginGrantEntry>(), grants.decodeGrantEntries("{not json"))
        val entries = grants.decodeGrantEntries(
            """{"https://b.example":{"sound":"Maybe","vibration":"AllowAlways"},"https://a.example":{"radio":"AllowAlways"},"https://c.example":"x"}""",
        )
        val expected = OriginGrantEntry("https://b.example", mapOf(BridgeFeature.Sound to GrantDecision.Ask, BridgeFeature.Vibration to GrantDecision.AllowAlways))
        assertEquals(listOf(expected), entries)
        decide(BridgeFeature.Sound, GrantDecision.DenyAlways)
        decide(BridgeFeature.Vibration, GrantDecision.AllowAlways)
        assertEquals(GrantDecision.DenyAlways, runBlocking { grants.getDecision(origin, BridgeFeature.Sound) })
        assertEquals(GrantDecision.Ask, runBlocking { grants.getDecision("https://other.example", BridgeFeature.Sound) })
    }
}
