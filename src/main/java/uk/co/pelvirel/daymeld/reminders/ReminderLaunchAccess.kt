/*
 * Works out which device capabilities alarm reminders still lack and returns a localized label for
 * each one. The boolean checks are true only when their label list is empty. The arm set contains
 * the UI set (notifications and full-screen intent) and adds exact alarms, battery optimization
 * exemption and camera permission, which is labelled as the flashlight. Each check counts an API
 * level too old for the restriction as granted, and a missing system service as not granted.
 */
package uk.co.pelvirel.daymeld.reminders

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.core.content.ContextCompat
import uk.co.pelvirel.daymeld.R

object ReminderLaunchAccess {
    fun canArmAlarmReminders(context: Context): Boolean = missingAlarmArmRequirementLabels(context).isEmpty()

    fun canSurfaceAlarmUi(context: Context): Boolean = missingAlarmUiRequirementLabels(context).isEmpty()

    fun missingAlarmArmRequirementLabels(context: Context): List<String> =
        buildList {
            addAll(missingAlarmUiRequirementLabels(context))
            if (!canScheduleExactAlarms(context)) add(context.getString(R.string.launch_permission_exact_alarm_label))
            if (!isIgnoringBatteryOptimizations(context)) add(context.getString(R.string.launch_permission_battery_label))
            if (!hasCameraPermission(context)) add(context.getString(R.string.launch_permission_flashlight_label))
        }.distinct()

    fun missingAlarmUiRequirementLabels(context: Context): List<String> =
        buildList {
            if (!hasNotificationPermission(context)) add(context.getString(R.string.launch_permission_notifications_label))
            if (!canUseFullScreenIntent(context)) add(context.getString(R.string.launch_permission_full_screen_intent_label))
        }

    /**
     * Below API 33 there is no runtime notification permission, so it counts as granted.
     */
    private fun hasNotificationPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                context.applicationContext,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED

    /**
     * This check has no API-level shortcut, so a camera denial blocks arming on every version.
     */
    private fun hasCameraPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(
            context.applicationContext,
            Manifest.permission.CAMERA,
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Exact-alarm permission exists only from API 31. A null AlarmManager reports false, so arming
     * is blocked rather than assumed.
     */
    internal fun canScheduleExactAlarms(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return context.applicationContext
            .getSystemService(AlarmManager::class.java)
            ?.canScheduleExactAlarms()
            ?: false
    }

    /**
     * Full-screen intent access is checked only from API 34. Earlier versions count it as granted.
     */
    private fun canUseFullScreenIntent(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
        return context.applicationContext
            .getSystemService(NotificationManager::class.java)
            ?.canUseFullScreenIntent()
            ?: false
    }

    /**
     * This check has no version shortcut. A null PowerManager is treated as not exempt.
     */
    private fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        val appContext = context.applicationContext
        val powerManager = appContext.getSystemService(PowerManager::class.java) ?: return false
        return powerManager.isIgnoringBatteryOptimizations(appContext.packageName)
    }
}
