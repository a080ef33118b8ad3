/*
 * Trigger results: a sync snapshot alone, or one paired with an active alarm.
 */
package uk.co.pelvirel.daymeld.reminders

sealed class TriggerOutcome {
    data class Standard(val snapshot: ReminderSyncSnapshot) : TriggerOutcome()

    data class Alarm(
        val activeAlarm: ActiveAlarm,
        val snapshot: ReminderSyncSnapshot,
    ) : TriggerOutcome()
}
