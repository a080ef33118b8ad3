/*
 * Tests ReminderScheduler, ReminderStore and AlarmRuntimeStore against Robolectric's AlarmManager
 * and NotificationManager shadows. Schedules are JSON arrays passed to replaceSchedule. Each armed
 * alarm carries its reminder id in the extra scheduled_reminder_id, so tests find an alarm by id
 * and fire it by sending its PendingIntent. FullScreenIntentShadow decides whether alarm-mode
 * reminders may use the full-screen alarm: setUp allows it and one test withdraws it. The later
 * tests call parsing, delivery filtering and the alarm merge directly, with no alarms fired.
 */
package uk.co.pelvirel.daymeld.reminders

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import uk.co.pelvirel.daymeld.FullScreenIntentShadow
import uk.co.pelvirel.daymeld.appContext
import uk.co.pelvirel.daymeld.grantNotifications
import uk.co.pelvirel.daymeld.startApp
import uk.co.pelvirel.daymeld.waitUntil

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FullScreenIntentShadow::class])
class ReminderSchedulingTest {
    /**
     * Read once per test instance, so the fire times built by the helpers match the times the
     * tests assert.
     */
    private val now = System.currentTimeMillis()
    private val alarms get() = shadowOf(appContext.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(appContext.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        startApp()
        grantNotifications()
        FullScreenIntentShadow.allowed = true
    }

    /**
     * Fire time is id minutes after now; for example, id 1 gives now + 60,000.
     */
    private fun reminderJson(id: Long, mode: String = "standard") = JSONObject()
        .put("id", id)
        .put("title", "Reminder $id")
        .put("body", "Body $id")
        .put("fireAtMillis", now + id * 60_000L)
        .put("actionUrl", "https://calendar.example/day")
        .put("deliveryMode", mode)

    private fun reminder(id: Long, fireAtMillis: Long = now + id * 60_000L) =
        ScheduledReminder(id, 0L, "Reminder $id", "Body $id", fireAtMillis, "https://calendar.example/day")

    private fun schedule(vararg reminders: JSONObject) =
        ReminderScheduler(appContext).replaceSchedule(JSONArray(reminders.toList()), "test")

    /**
     * Reads the reminder id back from each alarm's saved PendingIntent; an alarm without it reads
     * as 0.
     */
    private fun armedIds() = alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent.getLongExtra("scheduled_reminder_id", 0L) }

    private fun fire(id: Long) {
        // single fails if the id is armed zero times or more than once; idling lets the receiver's
        // main-thread work finish.
        alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.getLongExtra("scheduled_reminder_id", 0L) == id }.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aScheduledReminderIsArmedAndPostsItsNotification() {
        schedule(reminderJson(1))
        assertEquals(now + 60_000L, alarms.scheduledAlarms.single().triggerAtTime)
        fire(1)
        assertEquals("Reminder 1", notifications.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
        // A fired reminder is removed from the store.
        assertEquals(emptyList<ScheduledReminder>(), ReminderStore(appContext).loadReminders())
    }

    @Test
    fun anAlarmModeReminderStartsTheAlarmService() {
        schedule(reminderJson(2, mode = "alarm"))
        fire(2)
        assertEquals(AlarmAlertService::class.java.name, shadowOf(appContext).nextStartedService.component?.className)
        assertEquals(2L, AlarmRuntimeStore(appContext).currentActive()?.reminder?.id)
    }

    @Test
    fun anAlarmModeReminderWithoutAlarmUiFallsBackToANotification() {
        FullScreenIntentShadow.allowed = false
        schedule(reminderJson(3, mode = "alarm"))
        fire(3)
        // Without full-screen permission no alarm service starts; the reminder posts a plain
        // notification and no alarm becomes active.
        assertNull(shadowOf(appContext).nextStartedService)
        assertEquals("Reminder 3", notifications.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
        assertNull(AlarmRuntimeStore(appContext).currentActive())
    }

    @Test
    fun bootReArmsTheStoredRemindersThatHaveNotPassed() {
        // Reminder 5 was due a minute ago, so only 4 is re-armed; boot handling runs in the
        // background, hence the wait.
        ReminderStore(appContext).saveReminders(listOf(reminder(4), reminder(5, fireAtMillis = now - 60_000L)))
        appContext.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(appContext.packageName))
        waitUntil { alarms.scheduledAlarms.isNotEmpty() }
        assertEquals(listOf(4L), armedIds())
    }

    @Test
    fun aScheduleThatDropsAReminderCancelsItsAlarm() {
        // The second schedule replaces the first, so reminder 6 loses both its alarm and its
        // stored entry.
        schedule(reminderJson(6), reminderJson(7))
        schedule(reminderJson(7))
        assertEquals(listOf(7L), armedIds())
        assertEquals(listOf(7L), ReminderStore(appContext).loadReminders().map { it.id })
    }

    @Test
    fun scheduledReminderParsingAndSnoozeOptions() {
        // Uses snake_case keys, a padded title and a padded upper-case delivery mode, all of which
        // must still parse.
        val parsed = ScheduledReminder.fromJson(
            JSONObject()
                .put("id", 8)
                .put("title", "  Stand-up ")
                .put("body", "Team call")
                .put("fire_at_millis", now)
                .put("action_url", "https://calendar.example/day")
                .put("delivery_mode", " ALARM ")
                .put("snooze_minutes", 90)
                .put("snooze_options_minutes", JSONArray(listOf(150, 120, 0))),
        )!!
        assertEquals("Stand-up", parsed.title)
        assertEquals(true, parsed.isAlarmMode)
        // Per the assertions, a snooze of 90 comes back as 60, and options of 150, 120 and 0 give
        // the choices 60, 120 and 1.
        assertEquals(60, parsed.snoozeMinutes)
        assertEquals(listOf(60, 120, 1), parsed.snoozeChoices())
        // Writing to an Intent and reading it back must give an equal reminder.
        assertEquals(parsed, ScheduledReminder.fromIntent(parsed.writeToIntent(Intent())))
        // Without snooze options the default choices are 5, 10, 20, 40 and 60.
        assertEquals(listOf(5, 10, 20, 40, 60), reminder(9).snoozeChoices())
        // A blank title and an id of 0 are both rejected with null.
        assertNull(ScheduledReminder.fromJson(reminderJson(10).put("title", " ")))
        assertNull(ScheduledReminder.fromJson(reminderJson(0)))
    }

    @Test
    fun aDeliveredReminderIsHeldBackOnlyWithinItsGraceWindowAndForTwoDays() {
        val store = ReminderStore(appContext)
        // Reminders 11 and 12 were delivered a second ago; reminder 13 was delivered 49 hours ago.
        store.markDelivered(11, now - 1_000L)
        store.markDelivered(12, now - 1_000L)
        store.markDelivered(13, now - 49 * 3_600_000L)
        val candidates = store.filterSyncCandidates(
            listOf(reminder(11, now + 30_000L), reminder(12, now + 120_000L), reminder(13, now + 10_000L)),
            now,
        )
        // Reminder 11, due in 30 s, is held back; 12, due in 120 s, passes; 13 passes because its
        // delivery is older than two days. The result is ordered by fire time: 13 at +10 s, then
        // 12.
        assertEquals(listOf(13L, 12L), candidates.map { it.id })
    }

    @Test
    fun theAlarmMergeSkipsRingingAlarmsAndKeepsPendingSnoozes() {
        val store = AlarmRuntimeStore(appContext)
        // 21 stays ringing, 22 is snoozed for 10 minutes, and 23 for 5.
        store.activate(reminder(21))
        store.activate(reminder(22))
        val snoozed = store.snooze(22, 10)!!
        store.activate(reminder(23))
        store.snooze(23, 5)
        val merged = store.replaceWithMergedSchedule(listOf(reminder(21), reminder(22), reminder(24)), now)
        // Ringing 21 is skipped, snoozed 22 and 23 are kept, and 23 is kept even though the
        // schedule omits it; new 24 is added.
        assertEquals(listOf(22L, 23L, 24L), merged.map { it.id }.sorted())
        // A snoozed reminder keeps its snooze end as its fire time instead of the scheduled one.
        assertEquals(snoozed.snoozedUntilMillis, merged.single { it.id == 22L }.fireAtMillis)
        val afterSnooze = store.replaceWithMergedSchedule(listOf(reminder(22)), now + 3_600_000L)
        // An hour later both snoozes have ended, so 22 comes back exactly as scheduled and 23 is
        // gone.
        assertEquals(listOf(reminder(22)), afterSnooze)
    }
}
