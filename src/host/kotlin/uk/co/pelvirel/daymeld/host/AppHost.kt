// The start command's host, not a test: it launches the app under Robolectric as Android launches
// it, with the stand-ins of stubs/ running, prints what the screen shows and writes it as a PNG.
// The README's start command runs it; the test run leaves it out.
package uk.co.pelvirel.daymeld.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import uk.co.pelvirel.daymeld.MainActivity
import uk.co.pelvirel.daymeld.stubs.RemindersServerStub
import uk.co.pelvirel.daymeld.stubs.UpdateFeedStub

/**
 * Runs under Robolectric's JUnit runner with native graphics, so drawing into the bitmap produces
 * real pixels. The qualifiers fix a 411 by 891 dp screen at xhdpi for every run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppHost {
    @Test
    fun start() {
        // The servers start before anything else and stop in finally, so they stop even when
        // launching or drawing throws.
        val reminders = RemindersServerStub().start()
        val feed = UpdateFeedStub().start()
        try {
            val app = RuntimeEnvironment.getApplication()
            AndroidHost.startProcess(app)
            // Uses the manifest's launch intent, the same one Android's launcher would send.
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            // setup() drives the activity through create, start, resume and becoming visible.
            val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
            // The first page load and the update check run in the background.
            repeat(100) {
                // 100 rounds of running queued main-looper work and sleeping 20 ms give background
                // work about two seconds to post results back.
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            val binding = activity.binding
            println("DayMeld ${activity.javaClass.simpleName} started")
            println("URL loaded: ${shadowOf(binding.webView).lastLoadedUrl}")
            val overlays = mapOf(
                "loading" to binding.loadingOverlay,
                "error" to binding.errorOverlay,
                "grant dialog" to binding.grantDialogOverlay,
                "update" to binding.updateDialogOverlay,
                "settings" to activity.settingsScreen,
            )
            // settingsScreen is null when settings are closed, and the null-safe check counts that
            // as not visible. "none" is printed when nothing shows.
            println("Overlays visible: ${overlays.filterValues { it?.visibility == View.VISIBLE }.keys.joinToString().ifEmpty { "none" }}")
            // Only a dialog that is still showing is printed and drawn.
            val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
            dialog?.let { println("Dialog: ${it.window?.decorView?.let(::texts)}") }

            val screen = activity.window.decorView
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            screen.draw(canvas)
            // A dialog has its own window outside the activity's decor view, so it is drawn on
            // top, shifted to sit centred on the screen.
            dialog?.window?.decorView?.let { window ->
                canvas.translate((screen.width - window.width) / 2f, (screen.height - window.height) / 2f)
                window.draw(canvas)
            }
            // The relative path resolves against the working directory.
            val png = File("target/daymeld-start.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen written to ${png.path}")
        } finally {
            reminders.stop()
            feed.stop()
        }
    }

    /**
     * Collects the non-blank text of every TextView, buttons included, depth-first in child order.
     */
    private fun texts(view: View): List<String> =
        when (view) {
            is android.widget.TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
            is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
}
