/*
 * Guides the first run through the requirements the build marks as required at launch, one
 * non-cancelable dialog at a time. runLaunchPermissionSteps keeps only the steps that are both
 * required and reported missing by ReminderLaunchAccess. showLaunchStep walks them by index and
 * advances on every button, whether or not access was given. finishLaunchSteps then marks the
 * first run done and checks again what is still missing. Permission steps wait for
 * onRequestPermissionsResult through pendingPermissionResult; settings steps open the settings
 * page and move on at once.
 */
package uk.co.pelvirel.daymeld

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import uk.co.pelvirel.daymeld.reminders.ReminderLaunchAccess

/**
 * One requirement that BuildConfig asks for at launch: a runtime permission, or else an Android
 * settings page.
 */
private class LaunchStep(
    val required: Boolean,
    val label: Int,
    val title: Int,
    val reason: Int,
    val permission: String? = null,
    val settingsAction: String? = null,
)

/**
 * The order here is the order of the dialogs. Each step sets either permission or settingsAction,
 * and that choice sets both the button text and what the button does.
 */
private val launchSteps = listOf(
    LaunchStep(
        BuildConfig.REQUIRE_NOTIFICATIONS_AT_LAUNCH,
        R.string.launch_permission_notifications_label,
        R.string.launch_permission_notification_title,
        R.string.launch_permission_notification_reason,
        permission = Manifest.permission.POST_NOTIFICATIONS,
    ),
    LaunchStep(
        BuildConfig.REQUIRE_FULL_SCREEN_INTENT_AT_LAUNCH,
        R.string.launch_permission_full_screen_intent_label,
        R.string.launch_permission_full_screen_intent_title,
        R.string.launch_permission_full_screen_intent_reason,
        settingsAction = Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
    ),
    LaunchStep(
        BuildConfig.REQUIRE_EXACT_ALARM_AT_LAUNCH,
        R.string.launch_permission_exact_alarm_label,
        R.string.launch_permission_exact_alarm_title,
        R.string.launch_permission_exact_alarm_reason,
        settingsAction = Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
    ),
    LaunchStep(
        BuildConfig.REQUIRE_IGNORE_BATTERY_OPTIMIZATIONS_AT_LAUNCH,
        R.string.launch_permission_battery_label,
        R.string.launch_permission_battery_title,
        R.string.launch_permission_battery_reason,
        settingsAction = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
    ),
    LaunchStep(
        BuildConfig.REQUIRE_FLASHLIGHT_AT_LAUNCH,
        R.string.launch_permission_flashlight_label,
        R.string.launch_permission_flashlight_title,
        R.string.launch_permission_flashlight_reason,
        permission = Manifest.permission.CAMERA,
    ),
)

/**
 * Matches by text: a step counts as missing only if its label string equals one of the labels
 * ReminderLaunchAccess reports, so the two must stay identical. Example: if only flashlight is
 * required and its label is in the reported list, one step remains.
 */
private fun MainActivity.missingLaunchSteps(): List<LaunchStep> {
    val missing = ReminderLaunchAccess.missingAlarmArmRequirementLabels(this)
    return launchSteps.filter { it.required && getString(it.label) in missing }
}

/**
 * On the first run, walks through each required and missing requirement, one dialog a step, then
 * sums up what is still missing.
 */
internal fun MainActivity.runLaunchPermissionSteps() {
    // Once the first run is stored as completed, the launch steps never show again.
    if (firstRunCompleted) return
    val steps = missingLaunchSteps()
    if (steps.isEmpty()) {
        lifecycleScope.launch { preferencesRepository.setFirstRunCompleted() }
        return
    }
    showLaunchStep(steps, 0)
}

private fun MainActivity.showLaunchStep(steps: List<LaunchStep>, index: Int) {
    // Past the last index, the walk ends in the summary.
    if (index >= steps.size) return finishLaunchSteps()
    val step = steps[index]
    val next = { showLaunchStep(steps, index + 1) }
    AlertDialog.Builder(this)
        .setTitle(step.title)
        .setMessage(getString(R.string.launch_permission_step, index + 1, steps.size) + "\n\n" + getString(step.reason))
        .setCancelable(false)
        .setPositiveButton(if (step.permission != null) R.string.permission_continue else R.string.permission_open_android_setting) { _, _ ->
            if (step.permission != null) {
                // Advances whatever the user chose in the system prompt.
                pendingPermissionResult = { next() }
                ActivityCompat.requestPermissions(this, arrayOf(step.permission), LAUNCH_PERMISSION_REQUEST)
            } else {
                // A settings page that cannot be started is ignored. The next step shows straight
                // away, not after the user returns.
                runCatching { startActivity(Intent(step.settingsAction, Uri.parse("package:$packageName"))) }
                next()
            }
        }
        .setNegativeButton(R.string.permission_not_now) { _, _ -> next() }
        .show()
}

/**
 * The first run is marked completed even when steps were skipped, so the walk happens once. The
 * summary lists what is still missing, joined with commas.
 */
private fun MainActivity.finishLaunchSteps() {
    lifecycleScope.launch { preferencesRepository.setFirstRunCompleted() }
    val missing = missingLaunchSteps()
    if (missing.isEmpty()) return
    AlertDialog.Builder(this)
        .setMessage(
            getString(R.string.launch_permission_missing_summary, missing.joinToString { getString(it.label) }) +
                "\n\n" + getString(R.string.launch_permission_sync_blocked),
        )
        .setPositiveButton(android.R.string.ok, null)
        .show()
}

private const val LAUNCH_PERMISSION_REQUEST = 42
