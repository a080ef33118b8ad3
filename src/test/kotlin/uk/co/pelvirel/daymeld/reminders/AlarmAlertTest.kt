/*
 * Tests the ringing-alarm flow. AlarmAlertService, started for an active alarm, posts a foreground
 * notification, plays the default alarm sound and vibrates. The AlarmAlertActivity buttons send
 * commands back to the service that snooze or dismiss the alarm. Setup activates reminder 31 in
 * alarm mode in AlarmRuntimeStore and registers media info for the default alarm URI so
 * ShadowMediaPlayer can play it. The tests pass intents along by hand: each click leads to a
 * started-service intent, which the test delivers to the same service controller with a new
 * startId.
 */
package uk.co.pelvirel.daymeld.reminders

import android.app.AlarmManager
import android.app.Notification
import android.content.Intent
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Looper
import android.os.VibratorManager
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import uk.co.pelvirel.daymeld.appContext
import uk.co.pelvirel.daymeld.descendants
import uk.co.pelvirel.daymeld.grantNotifications
import uk.co.pelvirel.daymeld.notifications.NotificationHelper
import uk.co.pelvirel.daymeld.startApp

@RunWith(RobolectricTestRunner::class)
class AlarmAlertTest {
    /**
     * Set by ShadowMediaPlayer's create listener, so tests can inspect the player the service
     * created.
     */
    private var player: MediaPlayer? = null
    /**
     * A getter, so each read returns the shadow of the current default vibrator.
     */
    private val vibrator get() = shadowOf(appContext.getSystemService(VibratorManager::class.java).defaultVibrator)

    @Before
    fun setUp() {
        startApp()
        grantNotifications()
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
        val alarmSound = DataSource.toDataSource(appContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
        // ShadowMediaPlayer needs media info for a data source before it will prepare it; here the
        // duration is 60,000 ms and the preparation delay is 0.
        ShadowMediaPlayer.addMediaInfo(alarmSound, ShadowMediaPlayer.MediaInfo(60_000, 0))
        val reminder = ScheduledReminder(
            31L, 0L, "Take medicine", "Two tablets", System.currentTimeMillis(), "https://calendar.example/day",
            deliveryMode = "alarm",
        )
        // The service looks up reminder 31 as the active alarm, so it must be activated before any
        // test starts ringing.
        AlarmRuntimeStore(appContext).activate(reminder)
    }

    private fun startRinging(): ServiceController<AlarmAlertService> {
        // start only records a service intent; the test takes it from nextStartedService and runs
        // it through create and startCommand, then idles so main-thread posts run.
        AlarmAlertService.start(appContext, 31L, "test")
        val service = Robolectric.buildService(AlarmAlertService::class.java, shadowOf(appContext).nextStartedService).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        return service
    }

    private fun clickOnAlarmScreen(label: String) {
        // The alarm screen is built from the activity intent the service started; clicking a
        // button must finish it.
        val screen = Robolectric.buildActivity(AlarmAlertActivity::class.java, shadowOf(appContext).nextStartedActivity).setup().get()
        screen.window.decorView.descendants().filterIsInstance<Button>().single { it.text == label }.performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aStartedServicePostsTheAlarmNotificationAndRings() {
        val service = shadowOf(startRinging().get())
        assertEquals(NotificationHelper.ACTIVE_ALARM_NOTIFICATION_ID, service.lastForegroundNotificationId)
        assertEquals("Take medicine", service.lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(player!!.isPlaying)
        assertTrue(vibrator.isVibrating)
    }

    @Test
    fun aSnoozeButtonSnoozesTheAlarmForItsMinutesAndReArmsIt() {
        val service = startRinging()
        // The click sends a command intent, and delivering it with startId 2 performs the snooze.
        clickOnAlarmScreen("10 min")
        val before = System.currentTimeMillis()
        service.withIntent(shadowOf(appContext).nextStartedService).startCommand(0, 2)
        val alarm = AlarmRuntimeStore(appContext).list().single()
        assertTrue(alarm.isSnoozed)
        // Ten minutes is 600,000 ms; `before` is read before the command runs, so the gap is at
        // least that, and 10 seconds of slack covers run time.
        assertTrue(alarm.snoozedUntilMillis - before in 600_000L..610_000L)
        val armed = shadowOf(appContext.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        // The snoozed alarm is armed again for exactly its snooze end.
        assertEquals(alarm.snoozedUntilMillis, armed.triggerAtTime)
        assertFalse(vibrator.isVibrating)
    }

    @Test
    fun afterASnoozeTheAlarmStillRingingShowsItsScreen() {
        // A second active alarm, 32, is still ringing after 31 is snoozed, so the service moves on
        // and opens its screen.
        AlarmRuntimeStore(appContext).activate(
            ScheduledReminder(32L, 0L, "Call home", "Ask about Sunday", System.currentTimeMillis(), "https://calendar.example/day", deliveryMode = "alarm"),
        )
        val service = startRinging()
        clickOnAlarmScreen("10 min")
        service.withIntent(shadowOf(appContext).nextStartedService).startCommand(0, 2)
        assertEquals(32L, shadowOf(appContext).nextStartedActivity.getLongExtra(AlarmAlertActivity.EXTRA_REMINDER_ID, 0L))
    }

    @Test
    fun doneDismissesTheAlarmAndTheServiceStops() {
        val service = startRinging()
        clickOnAlarmScreen("Done")
        // Done removes the alarm from the store; with none left, the service stops itself and the
        // vibration ends.
        service.withIntent(shadowOf(appContext).nextStartedService).startCommand(0, 2)
        assertEquals(emptyList<ActiveAlarm>(), AlarmRuntimeStore(appContext).list())
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertFalse(vibrator.isVibrating)
    }
}
