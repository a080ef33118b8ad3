/*
 * Restores reminder state after a boot-type broadcast. goAsync keeps the broadcast open while a
 * plain thread reschedules stored reminders, recovers active alarms, restarts alarm ringing and
 * re-arms syncing. finish is called in a finally block, so it runs once even if a step throws.
 */
package uk.co.pelvirel.daymeld.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pending = goAsync()
        Thread {
            try {
                val scheduler = ReminderScheduler(context.applicationContext)
                // The broadcast action serves as the reason string, and a null action becomes
                // "boot".
                scheduler.rescheduleStoredReminders(intent.action ?: "boot")
                val recovery = scheduler.recoverActiveAlarms()
                // Only the first recovered alarm is handed to the service, which rings it without
                // showing the alarm screen at once.
                if (recovery.activeAlarms.isNotEmpty()) {
                    AlarmAlertService.start(
                        context.applicationContext,
                        recovery.activeAlarms.first().reminder.id,
                        intent.action ?: "boot",
                        displayImmediately = false,
                    )
                }
                // The sync is restored in this order: the periodic schedule, then the push token
                // refresh, then a forced one-off sync so fresh data arrives right away.
                NativeReminderSmartSync.schedulePeriodic(context.applicationContext)
                NativeReminderSmartSync.refreshPushToken(context.applicationContext)
                NativeReminderSmartSync.enqueue(context.applicationContext, intent.action ?: "boot", force = true)
            } finally {
                pending.finish()
            }
        }.start()
    }
}
