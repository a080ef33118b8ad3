package uk.co.pelvirel.daymeld.reminders

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import org.json.JSONArray

/**
 * Keeps the reminders of ReminderStore armed in AlarmManager; each one fires a broadcast to
 * ReminderAlarmReceiver that carries the reminder itself.
 */
class ReminderScheduler(context: Context) {
    private val appContext = context.applicationContext
    private val store = ReminderStore(appContext)
    private val alarmStore = AlarmRuntimeStore(appContext)
    private val alarmManager = appContext.getSystemService(AlarmManager::class.java)

    fun replaceSchedule(reminders: JSONArray, source: String) {
        val incoming = buildList {
            for (index in 0 until reminders.length()) {
                reminders.optJSONObject(index)?.let(ScheduledReminder::fromJson)?.let(::add)
            }
        }
        val schedule = alarmStore.replaceWithMergedSchedule(store.filterSyncCandidates(incoming))
        val scheduledIds = schedule.map { it.id }.toSet()
        store.loadReminders().filter { it.id !in scheduledIds }.forEach(::cancel)
        store.saveReminders(schedule)
        schedule.forEach(::arm)
        store.markSync(source)
        Log.i(LOG_TAG, "Schedule replaced source=$source reminders=${schedule.size}")
    }

    fun rescheduleStoredReminders(reason: String) {
        val now = System.currentTimeMillis()
        val pending = store.loadReminders().filter { it.fireAtMillis >= now }
        pending.forEach(::arm)
        Log.i(LOG_TAG, "Stored reminders re-armed reason=$reason reminders=${pending.size}")
    }

    fun recoverActiveAlarms(): AlarmRecoveryResult {
        val alarms = alarmStore.list()
        val snoozed = alarms.filter { it.isSnoozed }
        snoozed.forEach { arm(it.effectiveReminder()) }
        return AlarmRecoveryResult(activeAlarms = alarms.filter { it.isActive }, snoozedCount = snoozed.size)
    }

    fun onReminderTriggered(reminder: ScheduledReminder): TriggerOutcome {
        markDelivered(reminder)
        if (!reminder.isAlarmMode) return TriggerOutcome.Standard(store.snapshot())
        return TriggerOutcome.Alarm(alarmStore.activate(reminder), store.snapshot())
    }

    fun markDelivered(reminder: ScheduledReminder) {
        store.markDelivered(reminder.id)
        store.removeReminder(reminder.id)
    }

    private fun arm(reminder: ScheduledReminder) {
        val operation = pendingIntent(reminder, PendingIntent.FLAG_UPDATE_CURRENT) ?: return
        when {
            !ReminderLaunchAccess.canScheduleExactAlarms(appContext) ->
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.fireAtMillis, operation)
            reminder.isAlarmMode ->
                alarmManager.setAlarmClock(AlarmManager.AlarmClockInfo(reminder.fireAtMillis, null), operation)
            else ->
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.fireAtMillis, operation)
        }
    }

    private fun cancel(reminder: ScheduledReminder) {
        pendingIntent(reminder, PendingIntent.FLAG_NO_CREATE)?.let { operation ->
            alarmManager.cancel(operation)
            operation.cancel()
        }
    }

    // Extras do not take part in PendingIntent matching, so the reminder id alone names its alarm.
    private fun pendingIntent(reminder: ScheduledReminder, flags: Int): PendingIntent? =
        PendingIntent.getBroadcast(
            appContext,
            reminder.id.toInt(),
            reminder.writeToIntent(Intent(appContext, ReminderAlarmReceiver::class.java)),
            flags or PendingIntent.FLAG_IMMUTABLE,
        )

    private companion object {
        const val LOG_TAG = "MurtAlarm"
    }
}
