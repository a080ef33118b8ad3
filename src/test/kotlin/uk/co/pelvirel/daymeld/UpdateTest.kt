/*
 * Exercises self-updating against UpdateFeedStub, a local feed that the tests publish an APK and
 * its version to. The tests cover AppUpdateManager.check comparing versions, download
 * verification, the update overlay in MainActivity, the hand-off to the package installer, and
 * AppUpdatedReceiver's relaunch. Setup writes a 300,000-byte APK file. Tests that overwrite it
 * after publishing make the served bytes differ from what was published. The feed is stopped after
 * each test.
 */
package uk.co.pelvirel.daymeld

import android.content.Intent
import android.view.View
import java.io.File
import java.io.IOException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.pelvirel.daymeld.stubs.UpdateFeedStub
import uk.co.pelvirel.daymeld.update.AppUpdateCheckResult
import uk.co.pelvirel.daymeld.update.AppUpdateManager
import uk.co.pelvirel.daymeld.update.AppUpdatedReceiver

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val feed = UpdateFeedStub()
    private lateinit var apk: File

    @Before
    fun setUp() {
        startApp()
        feed.start()
        // The contents only need to be fixed and to differ from the all-7 bytes the checksum tests
        // write later.
        apk = File(appContext.filesDir, "daymeld-1.4.0.apk").apply { writeBytes(ByteArray(300_000) { (it % 251).toByte() }) }
    }

    @After
    fun tearDown() = feed.stop()

    /**
     * Each call builds a new manager, so anything a test sees across calls must have been stored,
     * not kept in the instance.
     */
    private fun check() = AppUpdateManager(appContext).check()

    @Test
    fun aNewerFeedIsAvailableAndShowsTheUpdateOverlay() {
        // A newer versionCode makes check return Available; the launched activity then shows the
        // overlay asynchronously.
        feed.publish(apk, versionCode = 1_004_000, versionName = "1.4.0")
        assertEquals("1.4.0", (check() as AppUpdateCheckResult.Available).info.versionName)
        val activity = launchMain()
        waitUntil { activity.binding.updateDialogOverlay.visibility == View.VISIBLE }
        // The message starts with the version name, then the stub's description text.
        assertTrue(activity.binding.updateDialogMessage.text.startsWith("1.4.0\nVersion 1.4.0 of the calendar app."))
        assertEquals(View.VISIBLE, activity.binding.updateLaterButton.visibility)
    }

    @Test
    fun theSameVersionOrAnotherChannelIsUpToDateAndABrokenFeedAnError() {
        // The test expects both cases to be UpToDate: versionCode 1_003_001 and a newer code
        // published on the beta channel.
        feed.publish(apk, versionCode = 1_003_001, versionName = "1.3.1")
        assertEquals(AppUpdateCheckResult.UpToDate, check())
        feed.publish(apk, versionCode = 1_004_000, versionName = "1.4.0", channel = "beta")
        assertEquals(AppUpdateCheckResult.UpToDate, check())
        // With the feed stopped the request fails, and check returns Error instead of throwing.
        feed.stop()
        assertTrue(check() is AppUpdateCheckResult.Error)
        // A different manager instance still reports the failure, so the status is stored.
        assertTrue(AppUpdateManager(appContext).status().startsWith("Update check failed: "))
    }

    @Test
    fun aDownloadWhoseSha256DiffersIsRefused() {
        feed.publish(apk, versionCode = 1_004_000, versionName = "1.4.0")
        val info = (check() as AppUpdateCheckResult.Available).info
        // Overwriting after publishing makes the downloaded bytes fail verification; the two
        // lambdas are the progress callback and a cancel check that never cancels.
        apk.writeBytes(ByteArray(300_000) { 7 })
        val error = assertThrows(IOException::class.java) { AppUpdateManager(appContext).download(info, { _, _ -> }, { false }) }
        assertEquals("Checksum mismatch", error.message)
        // The rejected file, named after the version code, must be deleted from cache/updates.
        assertFalse(File(appContext.cacheDir, "updates/update-1004000.apk").exists())
    }

    @Test
    fun aDownloadAfterAFailedOneStartsFromEmptyProgress() {
        feed.publish(apk, versionCode = 1_004_000, versionName = "1.4.0")
        val activity = launchMain()
        waitUntil { activity.binding.updateDialogOverlay.visibility == View.VISIBLE }
        apk.writeBytes(ByteArray(300_000) { 7 })
        activity.binding.updateDownloadButton.performClick()
        waitUntil { activity.binding.updateProgressDetail.text.toString() == "Checksum mismatch" }
        // A second press resets the detail text and progress bar at once; they are asserted with
        // no wait, before any new progress arrives.
        activity.binding.updateDownloadButton.performClick()
        assertEquals("", activity.binding.updateProgressDetail.text.toString())
        assertEquals(0, activity.binding.updateProgressBar.progress)
    }

    @Test
    fun aGoodDownloadOpensTheInstallerAndTheUpdatedAppRelaunchesOnce() {
        feed.publish(apk, versionCode = 1_004_000, versionName = "1.4.0")
        // Marks the app as allowed to request package installs, so the download proceeds to the
        // installer intent.
        shadowOf(appContext.packageManager).setCanRequestPackageInstalls(true)
        val activity = launchMain()
        waitUntil { activity.binding.updateDialogOverlay.visibility == View.VISIBLE }
        activity.binding.updateDownloadButton.performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The APK is handed over as a content URI under the app's FileProvider authority.
        assertEquals("uk.co.pelvirel.daymeld.fileprovider", installer.data?.authority)
        val replaced = Intent(Intent.ACTION_MY_PACKAGE_REPLACED)
        AppUpdatedReceiver().onReceive(appContext, replaced)
        assertEquals(MainActivity::class.java.name, shadowOf(appContext).nextStartedActivity.component?.className)
        // A second package-replaced broadcast starts nothing, so the relaunch happens only once.
        AppUpdatedReceiver().onReceive(appContext, replaced)
        assertNull(shadowOf(appContext).nextStartedActivity)
    }
}
