/*
 * Holds the alarms found during recovery and how many were snoozed; both default to empty and
 * zero.
 */
package uk.co.pelvirel.daymeld.reminders

data class AlarmRecoveryResult(
    val activeAlarms: List<ActiveAlarm> = emptyList(),
    val snoozedCount: Int = 0
)
