/*
 * Builds the settings view in code each time it is shown and lays it over the web view in the
 * activity's root. showSettings reads the stored grants and stacks a reminders card, an updates
 * card and one row per origin. It replaces any earlier settings view, so calling it again
 * refreshes the screen. settingsCard gives both cards the same layout of title, subtitle, status
 * lines and one button per action. The attention test posts a sample notification and starts
 * vibration, alarm sound and torch, then stops sound and torch after ATTENTION_TEST_MS.
 */
package uk.co.pelvirel.daymeld

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import uk.co.pelvirel.daymeld.databinding.ItemOriginGrantBinding
import uk.co.pelvirel.daymeld.notifications.NotificationHelper
import uk.co.pelvirel.daymeld.reminders.NativeReminderSmartSync
import uk.co.pelvirel.daymeld.reminders.ReminderStore
import uk.co.pelvirel.daymeld.update.AppUpdateManager

/**
 * The settings screen, drawn over the web view: scheduled reminders, updates and the stored
 * per-origin grants. Back closes it.
 */
internal fun MainActivity.showSettings() {
    // Built in a coroutine because the stored state is read by a suspend call; the view appears
    // once that call returns.
    lifecycleScope.launch {
        val grants = preferencesRepository.currentState().grants
        val column = LinearLayout(this@showSettings).apply {
            orientation = LinearLayout.VERTICAL
            // 16 dp in pixels: 32 at density 2.0.
            val padding = (16 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
        }
        column.addView(remindersCard())
        column.addView(updatesCard())
        grants.forEach { entry ->
            val item = ItemOriginGrantBinding.inflate(layoutInflater, column, false)
            item.originText.text = entry.origin
            // One line per stored feature with its decision.
            item.grantsText.text = entry.decisions.entries.joinToString("\n") { (feature, decision) -> "${feature.label}: $decision" }
            item.revokeButton.setOnClickListener {
                // Only clears the stored decisions; the screen is not rebuilt here.
                lifecycleScope.launch { preferencesRepository.clearOriginDecisions(entry.origin) }
            }
            column.addView(item.root)
        }
        val screen = ScrollView(this@showSettings).apply {
            setBackgroundColor(getColor(R.color.murt_surface))
            addView(column)
        }
        // Removing the old view before adding the new one keeps a single settings view when
        // showSettings runs while one is open.
        settingsScreen?.let(binding.root::removeView)
        binding.root.addView(screen, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        settingsScreen = screen
    }
}

internal fun MainActivity.closeSettings() {
    // Leaves the layout unchanged when no settings view exists.
    settingsScreen?.let(binding.root::removeView)
    settingsScreen = null
}

private fun MainActivity.remindersCard(): View {
    // The status is read once, when the card is built, and does not change while the card is
    // shown.
    val snapshot = ReminderStore(this).snapshot()
    val lines = listOf(
        "Scheduled: ${snapshot.scheduledCount}",
        "Next reminder: ${snapshot.nextReminderDisplay()}",
        "Last sync: ${snapshot.lastSyncDisplay()}",
        "Last delivery: ${snapshot.lastDeliveryDisplay()}",
        "Server version: ${snapshot.lastServerVersionDisplay()}",
        "Last sync attempt: ${snapshot.lastSmartSyncAttemptDisplay()}",
        "Sync status: ${snapshot.lastSmartSyncStatus}",
    )
    return settingsCard(
        R.string.scheduled_reminders_title,
        R.string.scheduled_reminders_subtitle,
        lines,
        R.string.scheduled_reminders_sync_now to { NativeReminderSmartSync.enqueue(this, "settings", force = true) },
        R.string.scheduled_reminders_test_now to { runAttentionTest() },
        R.string.scheduled_reminders_exact_alarm_settings to { openAppSetting(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM) },
        R.string.scheduled_reminders_full_screen_settings to { openAppSetting(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT) },
        R.string.scheduled_reminders_battery_settings to { openAppSetting(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) },
    )
}

private fun MainActivity.updatesCard(): View {
    val manager = AppUpdateManager(this)
    val lines = listOf(
        getString(R.string.updates_channel_label, BuildConfig.APP_UPDATE_CHANNEL),
        getString(R.string.updates_feed_label, BuildConfig.APP_UPDATE_FEED_URL),
        getString(R.string.updates_last_check_label, manager.lastCheckDisplay()),
        getString(R.string.updates_latest_label, manager.latestVersion()),
        getString(R.string.updates_status_label, manager.status()),
    )
    // Read into a local so the lambda keeps this update even if availableUpdate changes later.
    val update = availableUpdate
    // The download button appears only when an update is known; the spread adds zero or one
    // action.
    val download = if (update == null) emptyArray() else arrayOf(R.string.updates_download_now to { startUpdateDownload(update, fromSettings = true) })
    return settingsCard(
        R.string.updates_title,
        R.string.updates_subtitle,
        lines,
        R.string.updates_check_now to { checkForUpdates(fromSettings = true) },
        *download,
    )
}

private fun MainActivity.settingsCard(title: Int, subtitle: Int, lines: List<String>, vararg actions: Pair<Int, () -> Unit>): View {
    val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    column.addView(TextView(this).apply {
        setText(title)
        textSize = 18f
        setTextColor(getColor(R.color.murt_on_surface))
    })
    column.addView(TextView(this).apply {
        setText(subtitle)
        setTextColor(getColor(R.color.murt_on_surface_muted))
    })
    column.addView(TextView(this).apply {
        text = lines.joinToString("\n")
        setTextColor(getColor(R.color.murt_on_surface))
    })
    actions.forEach { (label, action) ->
        column.addView(MaterialButton(this).apply {
            setText(label)
            setOnClickListener { action() }
        })
    }
    // The card style's attributes reach the card as its theme, in place of the default card style.
    return MaterialCardView(ContextThemeWrapper(this, R.style.Widget_MurtApp_CardView), null, 0).apply {
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            // 12 dp between cards: 24 pixels at density 2.0.
            topMargin = (12 * resources.displayMetrics.density).toInt()
        }
        addView(column)
    }
}

private fun MainActivity.openAppSetting(action: String) {
    // When the specific settings page cannot be started, the app's details page opens instead;
    // that second start is not wrapped.
    runCatching { startActivity(Intent(action, Uri.parse("package:$packageName"))) }
        .onFailure { startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))) }
}

/**
 * Shows how a reminder gets attention: a sample notification, a buzz, three seconds of alarm sound
 * and a flashing torch.
 */
private fun MainActivity.runAttentionTest() {
    NotificationHelper(this).post(
        origin = packageName,
        title = getString(R.string.sample_notification_title),
        body = getString(R.string.sample_notification_body),
        options = JSONObject().put("channelKey", "alerts"),
        currentUrl = currentUrl,
    )
    // The payload is the controller's alarm pattern with repeat set to -1.
    vibrationController.vibrate(vibrationController.alarmPatternPayload().put("repeat", -1))
    // The success toast comes from the controller's callback; on failure, the message the
    // controller passes is shown.
    soundController.play(
        JSONObject().put("preset", "alarm").put("durationMs", ATTENTION_TEST_MS),
        { toast(R.string.sample_sound_started) },
        { message -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show() },
    )
    // The flashlight toast shows only when the controller reports ok.
    if (torchController.execute(JSONObject().put("pattern", JSONArray(listOf(0L, 300L, 300L))).put("repeat", true).put("durationMs", ATTENTION_TEST_MS)).optBoolean("ok")) {
        toast(R.string.sample_flashlight_started)
    }
    handler.postDelayed({
        soundController.stop()
        torchController.stopAll()
        toast(R.string.sample_sound_stopped)
        toast(R.string.sample_flashlight_stopped)
        toast(R.string.sample_attention_test_done)
    }, ATTENTION_TEST_MS)
}

private fun MainActivity.toast(message: Int) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

/**
 * Used for the sound duration, the torch duration and the delay before the stop, so the three end
 * together.
 */
private const val ATTENTION_TEST_MS = 3_000L
