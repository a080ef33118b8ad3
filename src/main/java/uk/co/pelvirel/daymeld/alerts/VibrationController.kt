/*
 * Turns loosely typed JSON requests into Android vibration effects and plays them on the device's
 * default vibrator. `vibrate` accepts a number, an array or an object, clamps every timing, and
 * rejects patterns whose totals fall out of range. `cancel` stops playback, and
 * `alarmPatternPayload` builds an object in the shape `vibrate` expects.
 */
package uk.co.pelvirel.daymeld.alerts

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import org.json.JSONArray
import org.json.JSONObject

class VibrationController(context: Context) {
  private val appContext = context.applicationContext

  fun isSupported(): Boolean = defaultVibrator().hasVibrator()

  /**
   * A number becomes a one-shot clamped to 40..2000 ms, so 10 plays for 40 ms. Any other
   * unrecognised type plays a 140 ms one-shot.
   */
  fun vibrate(value: Any?): Boolean {
    val vibrator = defaultVibrator()
    if (!vibrator.hasVibrator()) return false
    val effect = when (value) {
      is Number -> VibrationEffect.createOneShot(value.toLong().coerceIn(40, 2_000), VibrationEffect.DEFAULT_AMPLITUDE)
      is JSONArray -> {
        if (value.length() == 0) return false
        // Each timing is capped at 2 seconds, and arrays whose total is 0 or over 8 seconds are
        // rejected without vibrating.
        VibrationEffect.createWaveform(LongArray(value.length()) { index -> value.optLong(index).coerceIn(0, 2_000) }
          .also { pattern ->
            if (pattern.sum() !in 1..8_000) return false
          }, VibrationEffect.DEFAULT_AMPLITUDE)
      }
      is JSONObject -> {
        val patternJson = value.optJSONArray("pattern")
        // -1 means play once, and any other value is the pattern index where looping restarts.
        // Values at or past the pattern's length are rejected, and values below -1 become -1.
        val repeat = value.optInt("repeat", -1)
        val amplitudesJson = value.optJSONArray("amplitudes")
        if (patternJson != null) {
          if (patternJson.length() == 0) return false
          val pattern = LongArray(patternJson.length()) { index -> patternJson.optLong(index).coerceIn(0, 4_000) }
          if (pattern.sum() !in 1..30_000) return false
          if (repeat >= pattern.size) return false
          // Amplitudes are used only when there is exactly one per timing; otherwise the
          // default-amplitude waveform is built.
          if (amplitudesJson != null && amplitudesJson.length() == patternJson.length()) {
            // Missing or non-numeric amplitudes read as -1 and are clamped to 0, which is silent
            // for that step.
            val amplitudes = IntArray(amplitudesJson.length()) { index -> amplitudesJson.optInt(index, -1).coerceIn(0, 255) }
            VibrationEffect.createWaveform(pattern, amplitudes, repeat.coerceAtLeast(-1))
          } else {
            VibrationEffect.createWaveform(pattern, repeat.coerceAtLeast(-1))
          }
        } else {
          // An object without a pattern is a one-shot lasting `durationMs`, defaulting to 140 and
          // clamped to 40..4000.
          VibrationEffect.createOneShot(value.optLong("durationMs", 140).coerceIn(40, 4_000), VibrationEffect.DEFAULT_AMPLITUDE)
        }
      }
      else -> VibrationEffect.createOneShot(140, VibrationEffect.DEFAULT_AMPLITUDE)
    }
    vibrator.vibrate(effect)
    return true
  }

  fun cancel(): Boolean {
    val vibrator = defaultVibrator()
    if (!vibrator.hasVibrator()) return false
    vibrator.cancel()
    return true
  }

  /**
   * The pattern starts at once, alternating buzz and pause for 3600 ms in total. With repeat 0 it
   * loops from the start until `cancel`.
   */
  fun alarmPatternPayload(): JSONObject = JSONObject()
    .put("pattern", JSONArray(listOf(0L, 900L, 350L, 900L, 350L, 1_100L)))
    .put("repeat", 0)

  /**
   * API 31 and later reach the vibrator through `VibratorManager`; older versions use the
   * deprecated service.
   */
  private fun defaultVibrator(): Vibrator {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      val manager = appContext.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
      manager.defaultVibrator
    } else {
      @Suppress("DEPRECATION")
      appContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }
  }
}
