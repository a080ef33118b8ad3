/*
 * Drives the device's camera flash as a torch, either held on or off or blinked through a timed
 * on/off pattern. `execute` reads a JSON request, picks a mode and returns a JSON result. Pulsing
 * runs as a chain of runnables posted to the supplied handler. Each runnable toggles the torch and
 * posts the next step. `torchEnabled`, `pulsing` and `pulseRunnable` are shared between these
 * callbacks and the public methods, and `stopPulse` must run before any direct change so that a
 * pending toggle cannot undo it.
 */
package uk.co.pelvirel.daymeld.alerts

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Handler
import org.json.JSONArray
import org.json.JSONObject

class TorchController(context: Context, private val handler: Handler) {
  private val cameraManager = context.getSystemService(CameraManager::class.java)
  /**
   * Holds the state of the last successful `setTorchInternal` call; any camera error resets it to
   * false.
   */
  private var torchEnabled = false
  private var pulsing = false
  private var pulseRunnable: Runnable? = null

  fun isSupported(): Boolean = findTorchCameraId() != null

  fun isActive(): Boolean = torchEnabled || pulsing

  /**
   * Strength is left at its default of 1 here, so this path never asks for a brighter level.
   */
  fun setEnabled(enabled: Boolean): Boolean {
    stopPulse()
    return setTorchInternal(enabled)
  }

  fun stopAll() {
    stopPulse()
    setTorchInternal(false)
  }

  /**
   * The payload is checked in order: `pattern` wins, then an explicit `enabled`, and with neither
   * key (or a null payload) the torch is switched on. For example, `{"enabled": false}` gives
   * ok=true and active=false.
   */
  fun execute(payload: JSONObject?): JSONObject {
    if (!isSupported()) {
      return JSONObject()
        .put("ok", false)
        .put("message", "This device does not expose a camera flash torch.")
    }
    val pattern = payload?.optJSONArray("pattern")
    val enabled = payload?.takeIf { it.has("enabled") }?.optBoolean("enabled")
    val repeat = payload?.optBoolean("repeat", false) ?: false
    // A duration of 0 means the pulse has no time limit; other values are clamped to at most 60
    // seconds.
    val durationMs = payload?.optLong("durationMs", 0)?.coerceIn(0, 60_000) ?: 0
    val strength = payload?.optInt("strength", 1)?.coerceAtLeast(1) ?: 1

    if (pattern != null) {
      val steps = parsePattern(pattern) ?: return JSONObject()
        .put("ok", false)
        .put("message", "Torch pattern must be a non-empty array of durations.")
      return pulse(steps = steps, repeat = repeat, durationMs = durationMs, strength = strength)
    }
    if (enabled != null) {
      val ok = setTorchInternal(enabled, strength)
      return JSONObject()
        .put("ok", ok)
        .put("active", ok && enabled)
        .put("pulsing", false)
        .put("supported", true)
    }
    val ok = setTorchInternal(true, strength)
    return JSONObject()
      .put("ok", ok)
      .put("active", ok)
      .put("pulsing", false)
      .put("supported", true)
  }

  private fun pulse(steps: LongArray, repeat: Boolean, durationMs: Long, strength: Int): JSONObject {
    stopPulse()
    // `parsePattern` already rejects all-zero patterns, so this is a second guard on the same
    // rule.
    val totalMs = steps.sum()
    if (totalMs <= 0L) {
      return JSONObject()
        .put("ok", false)
        .put("message", "Torch pattern must contain positive timing values.")
    }
    pulsing = true
    val startAt = System.currentTimeMillis()
    var index = 0
    var enabled = false
    fun scheduleNext(delay: Long) {
      pulseRunnable = Runnable {
        if (!pulsing) return@Runnable
        // The limit is only checked when a step fires, so the torch can hold its last state for up
        // to one step past `durationMs`.
        if (durationMs > 0 && System.currentTimeMillis() - startAt >= durationMs) {
          stopAll()
          return@Runnable
        }
        enabled = !enabled
        index += 1
        if (index >= steps.size) {
          if (!repeat) {
            stopAll()
            return@Runnable
          }
          index = 0
          // Each repeat starts in the off state: the torch stays dark through the first step's
          // wait, and the first toggle of the next cycle turns it on.
          enabled = false
        }
        setTorchInternal(enabled, strength)
        scheduleNext(steps[index].coerceAtLeast(0L))
      }.also { handler.postDelayed(it, delay) }
    }
    // Example: [0, 200, 300] turns on now, off after 200 ms and, when repeating, on again after
    // another 300 ms.
    val firstDelay = steps[0].coerceAtLeast(0L)
    // A zero first step means the torch turns on immediately, and the second step's wait is the
    // first one scheduled.
    if (firstDelay == 0L) {
      enabled = true
      setTorchInternal(true, strength)
      index = 1
      if (index >= steps.size) {
        if (!repeat) {
          stopAll()
        } else {
          index = 0
          enabled = false
          scheduleNext(steps[index].coerceAtLeast(0L))
        }
      } else {
        scheduleNext(steps[index].coerceAtLeast(0L))
      }
    } else {
      // A non-zero first step means the pattern starts dark and the first scheduled toggle turns
      // the torch on.
      setTorchInternal(false)
      scheduleNext(firstDelay)
    }
    // The reply only says that pulsing has started; the steps run later on the handler's thread.
    return JSONObject()
      .put("ok", true)
      .put("active", true)
      .put("pulsing", true)
      .put("supported", true)
  }

  /**
   * Each entry becomes a long clamped to 0..5000 ms, with non-numeric entries read as 0. For
   * example, `[0, 9000, "x"]` becomes `[0, 5000, 0]`. A pattern is rejected if it is empty, all
   * zero, or totals more than 30 seconds.
   */
  private fun parsePattern(array: JSONArray): LongArray? {
    if (array.length() == 0) return null
    val values = LongArray(array.length())
    for (i in values.indices) {
      values[i] = array.optLong(i).coerceIn(0L, 5_000L)
    }
    if (values.all { it <= 0L }) return null
    if (values.sum() > 30_000L) return null
    return values
  }

  private fun stopPulse() {
    pulsing = false
    // Removes the pending toggle so that no further step runs after a stop.
    pulseRunnable?.let(handler::removeCallbacks)
    pulseRunnable = null
  }

  /**
   * Strength applies only when turning on under API 33 or later, on a flash that reports more than
   * one level. For example, a strength of 10 with a maximum of 5 gives level 5.
   */
  private fun setTorchInternal(enabled: Boolean, strength: Int = 1): Boolean {
    val id = findTorchCameraId() ?: return false
    return try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && enabled) {
        val max = maxTorchStrength(id)
        if (max > 1) {
          cameraManager.turnOnTorchWithStrengthLevel(id, strength.coerceIn(1, max))
        } else {
          cameraManager.setTorchMode(id, true)
        }
      } else {
        cameraManager.setTorchMode(id, enabled)
      }
      torchEnabled = enabled
      true
    } catch (_: CameraAccessException) {
      torchEnabled = false
      false
    } catch (_: IllegalArgumentException) {
      torchEnabled = false
      false
    } catch (_: SecurityException) {
      torchEnabled = false
      false
    }
  }

  private fun maxTorchStrength(cameraId: String): Int {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return 1
    return runCatching {
      cameraManager.getCameraCharacteristics(cameraId)
        .get(CameraCharacteristics.FLASH_INFO_STRENGTH_MAXIMUM_LEVEL) ?: 1
    }.getOrDefault(1)
  }

  /**
   * Prefers a back-facing camera with a flash, then falls back to any camera with a flash. Any
   * error while querying gives null, which callers treat as unsupported.
   */
  private fun findTorchCameraId(): String? {
    return runCatching {
      val ids = cameraManager.cameraIdList.toList()
      ids.firstOrNull { id ->
        val chars = cameraManager.getCameraCharacteristics(id)
        chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true &&
          chars.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
      } ?: ids.firstOrNull { id ->
        cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
      }
    }.getOrNull()
  }
}
