package uk.co.pelvirel.daymeld.reminders

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.format.DateFormat
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import java.util.Date
import uk.co.pelvirel.daymeld.MainActivity
import uk.co.pelvirel.daymeld.R
import uk.co.pelvirel.daymeld.databinding.ActivityAlarmAlertBinding

/**
 * The alarm screen, shown over the lock screen while an alarm rings.
 */
class AlarmAlertActivity : AppCompatActivity() {
    private lateinit var binding: ActivityAlarmAlertBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAlarmAlertBinding.inflate(layoutInflater)
        setContentView(binding.root)
        render()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        render()
    }

    private fun render() {
        val active = AlarmRuntimeStore(this).list().filter { it.isActive }
        val requestedId = intent.getLongExtra(EXTRA_REMINDER_ID, 0L)
        val reminder = (active.firstOrNull { it.reminder.id == requestedId } ?: active.firstOrNull())?.reminder
        if (reminder == null) {
            finish()
            return
        }
        val dueAt = DateFormat.getTimeFormat(this).format(Date(reminder.fireAtMillis))
        binding.alarmKicker.setText(R.string.alarm_alert_kicker)
        binding.alarmHeadline.text = reminder.title
        binding.alarmBody.text = reminder.body
        binding.alarmMeta.text = if (active.size > 1) {
            getString(R.string.alarm_alert_meta_multi, dueAt, active.size)
        } else {
            getString(R.string.alarm_alert_meta_single, dueAt)
        }
        binding.alarmSnoozeGrid.removeAllViews()
        reminder.snoozeChoices().forEach { minutes ->
            binding.alarmSnoozeGrid.addView(
                MaterialButton(this).apply {
                    text = getString(R.string.alarm_alert_snooze_minutes_button, minutes)
                    setOnClickListener {
                        AlarmAlertService.snooze(this@AlarmAlertActivity, reminder.id, minutes)
                        finish()
                    }
                },
            )
        }
        binding.alarmDoneButton.setOnClickListener {
            AlarmAlertService.dismiss(this, reminder.id)
            finish()
        }
        binding.alarmOpenAppButton.setOnClickListener {
            AlarmAlertService.dismiss(this, reminder.id)
            startActivity(
                Intent(this, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    putExtra("extra_notification_url", reminder.actionUrl)
                    putExtra("extra_notification_origin", Uri.parse(reminder.actionUrl).host.orEmpty())
                },
            )
            finish()
        }
    }

    companion object {
        const val EXTRA_REMINDER_ID = "alarm_alert_reminder_id"
    }
}
