/*
 * Plays one alert sound described by a JSON payload and keeps at most one MediaPlayer alive at a
 * time. play resolves a URI, stops any previous sound, prepares the new one asynchronously and
 * reports back through the success or failure callback. An optional duration is enforced by a
 * runnable posted to the shared handler. stop cancels that runnable and releases the player, and
 * each error or completion path ends in stop.
 */
package uk.co.pelvirel.daymeld.alerts

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Handler

import org.json.JSONObject

class SoundController(
  private val context: Context,
  private val handler: Handler
) {
  private var mediaPlayer: MediaPlayer? = null
  /**
   * This is the pending auto-stop. It is removed in stop, so an earlier timer cannot cut off a
   * newer sound.
   */
  private var stopRunnable: Runnable? = null

  val isPlaying: Boolean
    get() = mediaPlayer?.isPlaying == true

  fun stop() {
    stopRunnable?.let(handler::removeCallbacks)
    stopRunnable = null
    // MediaPlayer.stop can throw in some states, so it is wrapped, and the release below still
    // runs.
    mediaPlayer?.let { player ->
      runCatching {
        if (player.isPlaying) {
          player.stop()
        }
      }
    }
    mediaPlayer?.release()
    mediaPlayer = null
  }

  fun play(payload: JSONObject?, onSuccess: (JSONObject) -> Unit, onFailure: (String) -> Unit) {
    val uri = resolveUri(payload)
    if (uri == null) {
      onFailure("Sound playback requires a valid preset or URL.")
      return
    }

    val preset = payload?.optString("preset").orEmpty()
    val usage = when (preset.lowercase()) {
      "alarm" -> AudioAttributes.USAGE_ALARM
      "ringtone" -> AudioAttributes.USAGE_NOTIFICATION_RINGTONE
      else -> AudioAttributes.USAGE_NOTIFICATION_EVENT
    }
    val loop = payload?.optBoolean("loop", false) ?: false
    // The duration is clamped to 0..60000 ms, so 90000 becomes 60000. A value of 0 means no timed
    // stop.
    val durationMs = payload?.optLong("durationMs", 0L)?.coerceIn(0L, 60_000L) ?: 0L
    val volume = payload?.optDouble("volume", 1.0)?.coerceIn(0.0, 1.0)?.toFloat() ?: 1f

    // Releases any earlier player and timer before the new player is stored in mediaPlayer.
    stop()
    val player = MediaPlayer()
    mediaPlayer = player
    player.setAudioAttributes(
      AudioAttributes.Builder()
        .setUsage(usage)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    )
    player.setOnPreparedListener { preparedPlayer ->
      preparedPlayer.isLooping = loop
      preparedPlayer.setVolume(volume, volume)
      preparedPlayer.start()
      if (durationMs > 0L) {
        stopRunnable = Runnable { stop() }
        handler.postDelayed(stopRunnable!!, durationMs)
      }
      onSuccess(
        JSONObject()
          .put("playing", true)
          .put("loop", loop)
          .put("source", uri.toString())
      )
    }
    player.setOnCompletionListener {
      stop()
    }
    // Returning true marks the error as handled, so the completion listener is not also called.
    player.setOnErrorListener { _, _, _ ->
      stop()
      onFailure("Sound playback failed on this device.")
      true
    }
    // Bad URIs or states throw here synchronously. onSuccess only fires later, from the prepared
    // listener.
    runCatching {
      player.setDataSource(context, uri)
      player.prepareAsync()
    }
      .onFailure {
        stop()
        onFailure("Sound playback could not be prepared: ${it.localizedMessage ?: "unknown error"}")
      }
  }

  private fun resolveUri(payload: JSONObject?): Uri? {
    val explicitUrl = payload?.optString("url").orEmpty().trim()
    if (explicitUrl.isNotBlank()) {
      val uri = Uri.parse(explicitUrl)
      // URLs with any other scheme fall through to the preset lookup instead of failing.
      if (uri.scheme?.lowercase() in setOf("https", "http", "content", "android.resource")) {
        return uri
      }
    }

    // Each preset tries default sound types in order. A missing or unknown preset uses the
    // notification-first order.
    return when (payload?.optString("preset")?.lowercase()) {
      "alarm" -> firstAvailableUri(
        RingtoneManager.TYPE_ALARM,
        RingtoneManager.TYPE_NOTIFICATION,
        RingtoneManager.TYPE_RINGTONE
      )
      "ringtone" -> firstAvailableUri(
        RingtoneManager.TYPE_RINGTONE,
        RingtoneManager.TYPE_NOTIFICATION
      )
      else -> firstAvailableUri(
        RingtoneManager.TYPE_NOTIFICATION,
        RingtoneManager.TYPE_ALARM,
        RingtoneManager.TYPE_RINGTONE
      )
    }
  }

  /**
   * Returns the first type's non-null system default URI, or null if none is set.
   */
  private fun firstAvailableUri(vararg types: Int): Uri? {
    types.forEach { type ->
      RingtoneManager.getDefaultUri(type)?.let { return it }
    }
    return null
  }

}
