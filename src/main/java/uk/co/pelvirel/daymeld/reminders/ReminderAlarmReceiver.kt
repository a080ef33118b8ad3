/*
 * Handles a fired reminder alarm. It rebuilds the reminder from the intent, then either posts a
 * notification or hands the reminder to AlarmAlertService, depending on what the scheduler's
 * trigger outcome reports. An alarm-mode reminder that cannot show alarm UI is downgraded to a
 * plain notification. That path marks it delivered directly and never calls onReminderTriggered.
 */
package uk.co.pelvirel.daymeld.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import uk.co.pelvirel.daymeld.notifications.NotificationHelper

class ReminderAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val reminder = ScheduledReminder.fromIntent(intent)
        // A payload that cannot be parsed is dropped after logging, and the scheduler is never
        // touched.
        if (reminder == null) {
            Log.w("MurtAlarm", "ReminderAlarmReceiver fired with invalid reminder payload")
            return
        }
        Log.i("MurtAlarm", "ReminderAlarmReceiver fired reminderId=${reminder.id} entryId=${reminder.entryId} deliveryMode=${reminder.deliveryMode} fireAt=${reminder.fireAtMillis}")
        val scheduler = ReminderScheduler(context.applicationContext)
        // Alarm UI needs notification permission and, on API 34 and later, full-screen intent
        // access. If either is missing, this fallback still alerts the user instead of starting a
        // service whose screen could not appear.
        if (reminder.isAlarmMode && !ReminderLaunchAccess.canSurfaceAlarmUi(context.applicationContext)) {
            val missing = ReminderLaunchAccess.missingAlarmUiRequirementLabels(context.applicationContext).joinToString()
            Log.w("MurtAlarm", "Alarm UI access missing for reminderId=${reminder.id}; posting notification fallback missing=$missing")
            val notifications = NotificationHelper(context.applicationContext)
            notifications.ensureChannels()
            notifications.postScheduledReminder(reminder)
            scheduler.markDelivered(reminder)
            return
        }
        // The when covers both trigger outcomes. Standard reminders become a notification, while
        // alarms start the service with the reminder id and reason "alarm-fired".
        when (val outcome = scheduler.onReminderTriggered(reminder)) {
            is TriggerOutcome.Standard -> {
                Log.i("MurtAlarm", "Posting standard reminder notification reminderId=${reminder.id}")
                val notifications = NotificationHelper(context.applicationContext)
                notifications.ensureChannels()
                notifications.postScheduledReminder(reminder)
            }

            is TriggerOutcome.Alarm -> {
                Log.i("MurtAlarm", "Escalating to AlarmAlertService reminderId=${outcome.activeAlarm.reminder.id}")
                AlarmAlertService.start(
                    context.applicationContext,
                    outcome.activeAlarm.reminder.id,
                    "alarm-fired",
                )
            }
        }
    }
}
