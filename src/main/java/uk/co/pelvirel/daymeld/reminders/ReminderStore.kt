/*
 * Keeps scheduled reminders and sync bookkeeping as two JSON files in device-protected, no-backup
 * storage. Reminders are always rewritten whole and sorted by fire time. A separate metadata
 * object holds sync timestamps, the server version, smart-sync status and a short list of recent
 * deliveries. Every metadata update reads the file, changes keys and writes it back, so other keys
 * survive. The delivery list is trimmed on each access by age and count, and snapshot() combines
 * both files into a ReminderSyncSnapshot.
 */
package uk.co.pelvirel.daymeld.reminders

import android.content.Context
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class ReminderStore(context: Context) {
    /**
     * Device-protected storage can be read before the user first unlocks the device; if no such
     * context is returned, the plain context is used.
     */
    private val storageContext = context.createDeviceProtectedStorageContext() ?: context
    private val remindersFile = File(storageContext.noBackupFilesDir, "scheduled-reminders.json")
    private val metaFile = File(storageContext.noBackupFilesDir, "scheduled-reminders-meta.json")

    fun loadReminders(): List<ScheduledReminder> {
        val json = readJsonObject(remindersFile)
        val array = json.optJSONArray("reminders") ?: JSONArray()
        val reminders = mutableListOf<ScheduledReminder>()
        for (index in 0 until array.length()) {
            // Entries that are not objects are skipped, as are those for which fromJson yields
            // null, so one bad entry does not drop the rest.
            val item = array.optJSONObject(index) ?: continue
            ScheduledReminder.fromJson(item)?.let { reminders += it }
        }
        return reminders.sortedBy { it.fireAtMillis }
    }

    fun saveReminders(reminders: List<ScheduledReminder>) {
        val array = JSONArray()
        reminders
            .sortedBy { it.fireAtMillis }
            .forEach { reminder -> array.put(reminder.toJson()) }
        // The whole file is replaced on every save, so callers must pass the complete list, not
        // just the changes.
        writeJsonObject(
            remindersFile,
            JSONObject()
                .put("savedAtMillis", System.currentTimeMillis())
                .put("reminders", array),
        )
    }

    fun clearReminders() {
        saveReminders(emptyList())
    }

    fun removeReminder(reminderId: Long) {
        // Read, filter and write back; every entry with a matching id is removed, and an unknown
        // id rewrites the list unchanged.
        saveReminders(loadReminders().filterNot { it.id == reminderId })
    }

    fun markSync(source: String) {
        writeMeta(readMeta().apply {
            put("lastSyncAtMillis", System.currentTimeMillis())
            put("lastSyncSource", source)
        })
    }

    fun lastServerVersion(): Long {
        return readMeta().optLong("lastServerVersion", 0L)
    }

    fun markServerVersion(version: Long, source: String) {
        // Non-positive versions are ignored, so a stored version is never reset to zero here.
        if (version <= 0L) return
        writeMeta(readMeta().apply {
            put("lastServerVersion", version)
            put("lastServerVersionAtMillis", System.currentTimeMillis())
            put("lastServerVersionSource", source)
        })
    }

    fun markSmartSyncAttempt(source: String) {
        writeMeta(readMeta().apply {
            put("lastSmartSyncAttemptAtMillis", System.currentTimeMillis())
            put("lastSmartSyncAttemptSource", source)
        })
    }

    fun markSmartSyncStatus(status: String, source: String) {
        writeMeta(readMeta().apply {
            // The status is cut to its first 240 characters to keep the metadata file small.
            put("lastSmartSyncStatus", status.take(240))
            put("lastSmartSyncStatusSource", source)
            put("lastSmartSyncStatusAtMillis", System.currentTimeMillis())
        })
    }

    fun markDelivered(reminderId: Long, deliveredAtMillis: Long = System.currentTimeMillis()) {
        // Pruning before the append keeps expired entries from counting toward the size limit.
        val meta = pruneDelivered(readMeta(), deliveredAtMillis)
        val delivered = meta.optJSONArray("recentDelivered") ?: JSONArray()
        delivered.put(
            JSONObject()
                .put("id", reminderId)
                .put("deliveredAtMillis", deliveredAtMillis),
        )
        meta.put("recentDelivered", delivered)
        meta.put("lastDeliveryAtMillis", deliveredAtMillis)
        // A second prune enforces MAX_RECENT_DELIVERIES with the new entry included: with 40
        // stored, the append makes 41 and the oldest one, at index 0, is dropped.
        writeMeta(pruneDelivered(meta, deliveredAtMillis))
    }

    fun recentlyDeliveredIds(nowMillis: Long = System.currentTimeMillis()): Set<Long> {
        val meta = pruneDelivered(readMeta(), nowMillis)
        val delivered = meta.optJSONArray("recentDelivered") ?: JSONArray()
        val ids = linkedSetOf<Long>()
        for (index in 0 until delivered.length()) {
            val item = delivered.optJSONObject(index) ?: continue
            val id = item.optLong("id", 0L)
            if (id > 0L) ids += id
        }
        // The pruned list is written back, so this read also persists the cleanup.
        writeMeta(meta)
        return ids
    }

    fun filterSyncCandidates(
        reminders: List<ScheduledReminder>,
        nowMillis: Long = System.currentTimeMillis(),
    ): List<ScheduledReminder> {
        val deliveredIds = recentlyDeliveredIds(nowMillis)
        // Drop reminders that were already delivered and are due within the grace window.
        return reminders
            .sortedBy { it.fireAtMillis }
            .filterNot { reminder ->
                reminder.id in deliveredIds && reminder.fireAtMillis <= nowMillis + DELIVERY_GRACE_MS
            }
    }

    fun snapshot(nowMillis: Long = System.currentTimeMillis()): ReminderSyncSnapshot {
        // Reminders more than 60 s overdue are left out of the count and the next time; an empty
        // list gives 0, which displays as "Never".
        val reminders = loadReminders().filter { it.fireAtMillis >= nowMillis - DELIVERY_GRACE_MS }
        val next = reminders.minOfOrNull { it.fireAtMillis } ?: 0L
        val meta = pruneDelivered(readMeta(), nowMillis)
        writeMeta(meta)
        return ReminderSyncSnapshot(
            scheduledCount = reminders.size,
            nextReminderAtMillis = next,
            lastSyncAtMillis = meta.optLong("lastSyncAtMillis", 0L),
            lastDeliveryAtMillis = meta.optLong("lastDeliveryAtMillis", 0L),
            lastServerVersion = meta.optLong("lastServerVersion", 0L),
            lastServerVersionAtMillis = meta.optLong("lastServerVersionAtMillis", 0L),
            lastSmartSyncAttemptAtMillis = meta.optLong("lastSmartSyncAttemptAtMillis", 0L),
            lastSmartSyncStatus = meta.optString("lastSmartSyncStatus").ifBlank { "Not run yet" },
        )
    }

    private fun readMeta(): JSONObject = readJsonObject(metaFile)

    private fun writeMeta(meta: JSONObject) {
        writeJsonObject(metaFile, meta)
    }

    private fun readJsonObject(file: File): JSONObject {
        // A missing or unparseable file reads as an empty object, so callers see an empty list and
        // zero defaults instead of an error.
        if (!file.exists()) return JSONObject()
        return runCatching { JSONObject(file.readText(Charsets.UTF_8)) }
            .getOrDefault(JSONObject())
    }

    private fun writeJsonObject(file: File, value: JSONObject) {
        file.parentFile?.mkdirs()
        file.writeText(value.toString(), Charsets.UTF_8)
    }

    private fun pruneDelivered(meta: JSONObject, nowMillis: Long): JSONObject {
        // Example: at now = 100 h in millis, cutoff is 52 h; entries delivered earlier, or with a
        // non-positive id, are discarded.
        val cutoff = nowMillis - RECENT_DELIVERY_RETENTION_MS
        val input = meta.optJSONArray("recentDelivered") ?: JSONArray()
        val pruned = JSONArray()
        for (index in 0 until input.length()) {
            val item = input.optJSONObject(index) ?: continue
            val id = item.optLong("id", 0L)
            val deliveredAt = item.optLong("deliveredAtMillis", 0L)
            if (id > 0L && deliveredAt >= cutoff) {
                pruned.put(JSONObject().put("id", id).put("deliveredAtMillis", deliveredAt))
            }
        }
        while (pruned.length() > MAX_RECENT_DELIVERIES) {
            // Entries are appended in delivery order, so index 0 is the oldest kept.
            pruned.remove(0)
        }
        meta.put("recentDelivered", pruned)
        return meta
    }

    private companion object {
        val RECENT_DELIVERY_RETENTION_MS = TimeUnit.HOURS.toMillis(48)
        val DELIVERY_GRACE_MS = TimeUnit.SECONDS.toMillis(60)
        const val MAX_RECENT_DELIVERIES = 40
    }
}
