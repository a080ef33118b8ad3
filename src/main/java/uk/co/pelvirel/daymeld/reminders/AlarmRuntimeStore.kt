/*
 * Keeps ringing and snoozed alarms in one JSON file in no-backup storage so they outlive the
 * process. Every public method re-reads the whole file through list, edits a copy keyed by
 * reminder id, then rewrites the whole list through save, with no locking between the read and the
 * write. replaceWithMergedSchedule folds this state into a new schedule so ringing alarms are not
 * re-armed and pending snoozes keep their later times.
 */
package uk.co.pelvirel.daymeld.reminders

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class AlarmRuntimeStore(context: Context) {
    /**
     * Device-protected storage can be read before the user first unlocks after boot.
     */
    private val storageContext = context.createDeviceProtectedStorageContext() ?: context
    private val runtimeFile = File(storageContext.noBackupFilesDir, "active-alarms.json")

    fun list(): List<ActiveAlarm> {
        val array = readRoot().optJSONArray("activeAlarms") ?: JSONArray()
        // Entries that are not objects or that fromJson rejects are skipped. Active alarms sort
        // first, then all by effective fire time, so currentActive picks the active alarm that
        // fires earliest.
        return buildList {
            for (index in 0 until array.length()) {
                val json = array.optJSONObject(index) ?: continue
                ActiveAlarm.fromJson(json)?.let(::add)
            }
        }.sortedWith(compareBy<ActiveAlarm> { if (it.isActive) 0 else 1 }.thenBy { it.effectiveReminder().fireAtMillis })
    }

    fun activeOrSnoozedIds(): Set<Long> = list().map { it.reminder.id }.toSet()

    fun currentActive(): ActiveAlarm? = list().firstOrNull { it.isActive }

    fun activate(reminder: ScheduledReminder): ActiveAlarm {
        // snoozeCount carries over from any stored entry with the same id, so an alarm that fires
        // again after a snooze keeps its count.
        val byId = list().associateBy { it.reminder.id }.toMutableMap()
        val alarm = ActiveAlarm(
            reminder = reminder,
            status = "active",
            firedAtMillis = System.currentTimeMillis(),
            snoozedUntilMillis = 0L,
            snoozeCount = byId[reminder.id]?.snoozeCount ?: 0
        )
        byId[reminder.id] = alarm
        save(byId.values.toList())
        return alarm
    }

    fun dismiss(reminderId: Long): ActiveAlarm? {
        val all = list().toMutableList()
        // Returns null without rewriting the file when no alarm has this id.
        val match = all.firstOrNull { it.reminder.id == reminderId } ?: return null
        all.removeAll { it.reminder.id == reminderId }
        save(all)
        return match
    }

    fun snooze(reminderId: Long, minutes: Int): ActiveAlarm? {
        val byId = list().associateBy { it.reminder.id }.toMutableMap()
        val existing = byId[reminderId] ?: return null
        // Minutes are clamped before conversion; for example, 5 minutes adds 300,000 ms to now. A
        // missing id returns null and nothing is written.
        val alarm = existing.copy(
            status = "snoozed",
            snoozedUntilMillis = System.currentTimeMillis() + minutes.coerceIn(MIN_SNOOZE_MINUTES, MAX_SNOOZE_MINUTES) * 60_000L,
            snoozeCount = existing.snoozeCount + 1
        )
        byId[reminderId] = alarm
        save(byId.values.toList())
        return alarm
    }

    fun clearAll() {
        save(emptyList())
    }

    fun replaceWithMergedSchedule(reminders: List<ScheduledReminder>, nowMillis: Long = System.currentTimeMillis()): List<ScheduledReminder> {
        val alarmById = list().associateBy { it.reminder.id }
        val merged = mutableListOf<ScheduledReminder>()
        val scheduledIds = mutableSetOf<Long>()

        reminders.sortedBy { it.fireAtMillis }.forEach { reminder ->
            val alarm = alarmById[reminder.id]
            when {
                // A ringing reminder is left out of the result, but its id is marked as scheduled
                // so the later snooze pass cannot add it back.
                alarm != null && alarm.isActive -> {
                    scheduledIds += reminder.id
                }
                alarm != null && alarm.isSnoozed && alarm.snoozedUntilMillis > nowMillis -> {
                    merged += alarm.effectiveReminder()
                    scheduledIds += reminder.id
                }
                // This is the complement of the snooze branch, so every reminder takes exactly one
                // branch. An expired snooze falls back to the planned reminder.
                alarm == null || !alarm.isSnoozed || alarm.snoozedUntilMillis <= nowMillis -> {
                    merged += reminder
                    scheduledIds += reminder.id
                }
            }
        }

        // Snoozes still pending for ids missing from the incoming schedule are kept.
        alarmById.values
            .filter { it.isSnoozed && it.snoozedUntilMillis > nowMillis && it.reminder.id !in scheduledIds }
            .sortedBy { it.snoozedUntilMillis }
            .forEach { alarm -> merged += alarm.effectiveReminder() }

        // distinctBy keeps the first entry for each id, so schedule entries win over the extra
        // snoozes added after them.
        return merged.distinctBy { it.id }.sortedBy { it.fireAtMillis }
    }

    private fun save(alarms: List<ActiveAlarm>) {
        val array = JSONArray()
        alarms.forEach { array.put(it.toJson()) }
        val root = JSONObject()
            .put("savedAtMillis", System.currentTimeMillis())
            .put("activeAlarms", array)
        runtimeFile.parentFile?.mkdirs()
        runtimeFile.writeText(root.toString(), Charsets.UTF_8)
    }

    private fun readRoot(): JSONObject {
        if (!runtimeFile.exists()) return JSONObject()
        // A missing or unparsable file reads as an empty object, so list returns nothing.
        return runCatching { JSONObject(runtimeFile.readText(Charsets.UTF_8)) }.getOrElse { JSONObject() }
    }
}
