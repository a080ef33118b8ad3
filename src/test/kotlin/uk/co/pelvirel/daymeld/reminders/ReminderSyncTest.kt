/*
 * Runs the reminder sync end to end under Robolectric against RemindersServerStub, which here
 * accepts only requests that carry the sync token "page-token". Each test puts reminders and a
 * version into the stub, then starts work through NativeReminderSmartSync or
 * NativeReminderPushService. It waits for that unique WorkManager work to finish and checks the
 * status text in ReminderStore, the stored reminders and the requests the stub logged. The app is
 * started before the stub, and the stub is stopped after every test.
 */
package uk.co.pelvirel.daymeld.reminders

import android.os.Bundle
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import uk.co.pelvirel.daymeld.appContext
import uk.co.pelvirel.daymeld.startApp
import uk.co.pelvirel.daymeld.stubs.RemindersServerStub
import uk.co.pelvirel.daymeld.waitUntil

@RunWith(RobolectricTestRunner::class)
class ReminderSyncTest {
    /**
     * The stub checks X-Native-Sync-Token against this value only, so a run with any other token
     * gets 401 on every path.
     */
    private val server = RemindersServerStub(syncToken = "page-token")

    @Before
    fun setUp() {
        startApp()
        server.start()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Reminder n fires n hours from now, so id 2 fires at now + 7,200,000 ms, and the reminders
     * stay in the future in id order.
     */
    private fun reminder(id: Long, mode: String = "standard") = JSONObject()
        .put("id", id)
        .put("title", "Reminder $id")
        .put("body", "Body $id")
        .put("fire_at_millis", System.currentTimeMillis() + id * 3_600_000L)
        .put("action_url", "https://calendar.example/day")
        .put("delivery_mode", mode)

    private fun syncWork(name: String = "native-reminder-smart-sync") = WorkManager.getInstance(appContext).getWorkInfosForUniqueWork(name).get()

    private fun waitForSync(name: String = "native-reminder-smart-sync"): String {
        // The emptiness check is needed because all() on an empty list is true, which would end
        // the wait before any work was enqueued.
        waitUntil { syncWork(name).let { it.isNotEmpty() && it.all { info -> info.state.isFinished } } }
        return ReminderStore(appContext).snapshot().lastSmartSyncStatus
    }

    /**
     * The token is stored before enqueueing so the sync run uses it, and "stale-token" is refused
     * by the stub.
     */
    private fun sync(token: String = "page-token"): String {
        NativeReminderSmartSync.rememberNativeSyncToken(appContext, token)
        NativeReminderSmartSync.enqueue(appContext, "test", force = true)
        return waitForSync()
    }

    private fun pushService() = Robolectric.buildService(NativeReminderPushService::class.java).create().get()

    @Test
    fun aSyncSchedulesTheFeedsReminders() {
        server.putReminders(JSONArray().put(reminder(1)).put(reminder(2)), version = 7)
        assertEquals("Synced 2 reminders at server version 7", sync())
        assertEquals(listOf(1L, 2L), ReminderStore(appContext).loadReminders().map { it.id })
        assertEquals(7L, ReminderStore(appContext).lastServerVersion())
    }

    @Test
    fun aStoredVersionMeansNoFeedFetch() {
        server.putReminders(JSONArray().put(reminder(1)), version = 7)
        // With version 7 already stored, the stub logs only the version request and never the feed
        // request.
        ReminderStore(appContext).markServerVersion(7, "earlier")
        assertEquals("Up to date at server version 7", sync())
        assertEquals(listOf("GET /ajax/native/reminders/version"), server.requests)
    }

    @Test
    fun aRefusedTokenEndsWithAuthenticationNeeded() {
        server.putReminders(JSONArray().put(reminder(1)), version = 7)
        assertEquals("Authentication needed", sync(token = "stale-token"))
        assertEquals(emptyList<ScheduledReminder>(), ReminderStore(appContext).loadReminders())
    }

    @Test
    fun alarmModeRemindersAreHeldBackWhilePermissionsAreMissing() {
        server.putReminders(JSONArray().put(reminder(1)).put(reminder(2, mode = "alarm")), version = 9)
        // Reminder 2 uses alarm mode while the notification permission is missing, so only
        // reminder 1 is stored and the server version stays 0.
        assertTrue(sync().startsWith("Permission required before alarm sync: Notifications"))
        assertEquals(listOf(1L), ReminderStore(appContext).loadReminders().map { it.id })
        assertEquals(0L, ReminderStore(appContext).lastServerVersion())
    }

    @Test
    fun aNewPushTokenIsRegisteredOnceThePageGaveItsToken() {
        // The push token arrives before any page token, and the stub records a registration only
        // after the page token is remembered.
        pushService().onNewToken("fcm-token-1")
        NativeReminderSmartSync.rememberNativeSyncToken(appContext, "page-token")
        waitUntil { server.pushRegistrations.isNotEmpty() }
        assertEquals("fcm-token-1", server.pushRegistrations.single().getString("device_token"))
        assertEquals("Push token registered", waitForSync("native-reminder-push-registration"))
    }

    @Test
    fun aSyncPushMessageSyncsAndOtherMessagesDoNothing() {
        NativeReminderSmartSync.rememberNativeSyncToken(appContext, "page-token")
        // A "chat" message enqueues no smart sync, so the unique work list stays empty.
        pushService().onMessageReceived(RemoteMessage(Bundle().apply { putString("type", "chat") }))
        assertEquals(0, syncWork().size)
        server.putReminders(JSONArray().put(reminder(3)), version = 4)
        // A "native_reminder_sync" message starts the sync, which then fetches the single reminder
        // at version 4.
        pushService().onMessageReceived(RemoteMessage(Bundle().apply { putString("type", "native_reminder_sync"); putString("version", "4") }))
        assertEquals("Synced 1 reminders at server version 4", waitForSync())
    }
}
