package uk.co.pelvirel.daymeld.reminders

import org.json.JSONObject

/**
 * A reminder that fired in alarm mode and has not been dismissed: ringing ("active") or waiting
 * out a snooze ("snoozed").
 */
data class ActiveAlarm(
    val reminder: ScheduledReminder,
    val status: String,
    val firedAtMillis: Long,
    val snoozedUntilMillis: Long,
    val snoozeCount: Int,
) {
    val isActive: Boolean
        get() = status == STATUS_ACTIVE

    val isSnoozed: Boolean
        get() = status == STATUS_SNOOZED

    /**
     * A snoozed alarm fires again at the end of its snooze; an active one is the reminder as it
     * fired.
     */
    fun effectiveReminder(): ScheduledReminder =
        if (isSnoozed && snoozedUntilMillis > 0L) reminder.copy(fireAtMillis = snoozedUntilMillis) else reminder

    fun toJson(): JSONObject =
        JSONObject()
            .put("reminder", reminder.toJson())
            .put("status", status)
            .put("firedAtMillis", firedAtMillis)
            .put("snoozedUntilMillis", snoozedUntilMillis)
            .put("snoozeCount", snoozeCount)

    companion object {
        private const val STATUS_ACTIVE = "active"
        private const val STATUS_SNOOZED = "snoozed"

        // Gives null for a record without a readable reminder or with an unknown status.
        fun fromJson(json: JSONObject): ActiveAlarm? {
            val reminder = json.optJSONObject("reminder")?.let(ScheduledReminder::fromJson) ?: return null
            val status = json.optString("status")
            if (status != STATUS_ACTIVE && status != STATUS_SNOOZED) return null
            return ActiveAlarm(
                reminder = reminder,
                status = status,
                firedAtMillis = json.optLong("firedAtMillis", 0L),
                snoozedUntilMillis = json.optLong("snoozedUntilMillis", 0L),
                snoozeCount = json.optInt("snoozeCount", 0),
            )
        }
    }
}
