/*
 * Reacts only to this app's own package being replaced. It reschedules stored reminders, restarts
 * the alert service for the first alarm still active, re-arms periodic smart sync, refreshes the
 * push token and forces an immediate sync. It then reopens the launcher activity if a relaunch
 * after update is pending.
 */
package uk.co.pelvirel.daymeld.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import uk.co.pelvirel.daymeld.reminders.AlarmAlertService
import uk.co.pelvirel.daymeld.reminders.NativeReminderSmartSync
import uk.co.pelvirel.daymeld.reminders.ReminderScheduler

class AppUpdatedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other broadcast action returns here, so none of the work below runs for it.
        if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return

        ReminderScheduler(context.applicationContext).apply {
            rescheduleStoredReminders(reason = "package-replaced")
            val recovery = recoverActiveAlarms()
            // Only the first active alarm's reminder id reaches the service, and it is started
            // without showing the alert at once.
            if (recovery.activeAlarms.isNotEmpty()) {
                AlarmAlertService.start(
                    context = context.applicationContext,
                    reminderId = recovery.activeAlarms.first().reminder.id,
                    reason = "package-replaced",
                    displayImmediately = false,
                )
            }
        }
        NativeReminderSmartSync.schedulePeriodic(context.applicationContext)
        NativeReminderSmartSync.refreshPushToken(context.applicationContext)
        NativeReminderSmartSync.enqueue(context.applicationContext, "package-replaced", force = true)

        val appUpdateManager = AppUpdateManager(context)
        if (appUpdateManager.shouldRelaunchAfterUpdate()) {
            // The pending relaunch is cleared before the activity starts.
            appUpdateManager.clearRelaunchAfterUpdatePending()
            context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?.apply {
                    // NEW_TASK is required to start an activity from a receiver's context;
                    // CLEAR_TOP reuses an existing instance rather than stacking another.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
                ?.let(context::startActivity)
        }
    }
}
