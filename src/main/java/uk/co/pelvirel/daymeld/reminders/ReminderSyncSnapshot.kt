/*
 * Holds a read-only view of reminder sync state and turns it into display text or JSON. Timestamps
 * are epoch millis, and non-positive values mean the event never happened.
 */
package uk.co.pelvirel.daymeld.reminders

import java.text.DateFormat
import java.util.Date
import org.json.JSONObject

data class ReminderSyncSnapshot(
    val scheduledCount: Int,
    val nextReminderAtMillis: Long,
    val lastSyncAtMillis: Long,
    val lastDeliveryAtMillis: Long,
    val lastServerVersion: Long = 0L,
    val lastServerVersionAtMillis: Long = 0L,
    val lastSmartSyncAttemptAtMillis: Long = 0L,
    val lastSmartSyncStatus: String = "",
) {
    fun nextReminderDisplay(): String = formatTime(nextReminderAtMillis)

    fun lastSyncDisplay(): String = formatTime(lastSyncAtMillis)

    fun lastDeliveryDisplay(): String = formatTime(lastDeliveryAtMillis)

    fun lastServerVersionDisplay(): String {
        // Example: version 17 shows as "17 (" plus its formatted time and ")"; zero or negative
        // shows "Not synced yet".
        if (lastServerVersion <= 0L) return "Not synced yet"
        return "$lastServerVersion (${formatTime(lastServerVersionAtMillis)})"
    }

    fun lastSmartSyncAttemptDisplay(): String = formatTime(lastSmartSyncAttemptAtMillis)

    /**
     * exactAlarmsAvailable comes from the caller, not from stored state, and every other field is
     * written as stored.
     */
    fun toJson(exactAlarmsAvailable: Boolean): JSONObject =
        JSONObject()
            .put("scheduledCount", scheduledCount)
            .put("nextReminderAtMillis", nextReminderAtMillis)
            .put("lastSyncAtMillis", lastSyncAtMillis)
            .put("lastDeliveryAtMillis", lastDeliveryAtMillis)
            .put("lastServerVersion", lastServerVersion)
            .put("lastServerVersionAtMillis", lastServerVersionAtMillis)
            .put("lastSmartSyncAttemptAtMillis", lastSmartSyncAttemptAtMillis)
            .put("lastSmartSyncStatus", lastSmartSyncStatus)
            .put("exactAlarmsAvailable", exactAlarmsAvailable)

    private fun formatTime(value: Long): String {
        if (value <= 0L) return "Never"
        // Uses the default locale and time zone, with a medium date and a short time.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(value))
    }
}
