// Stand-in of the release feed's server at https://calendar.example, which can't be had here. It
// serves the feed that BuildConfig.APP_UPDATE_FEED_URL names, built from the APK file a test or run
// publishes (size and sha256 computed from the file as published), and that file itself.
package uk.co.pelvirel.daymeld.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class UpdateFeedStub {
    @Volatile private var feed: JSONObject? = null
    @Volatile private var apk: File? = null
    private var server: HttpsServer? = null

    fun publish(
        apk: File,
        versionCode: Long,
        versionName: String,
        packageName: String = "uk.co.pelvirel.daymeld",
        channel: String = "stable",
        forceUpdate: Boolean = false,
    ) {
        val sha256 = MessageDigest.getInstance("SHA-256").digest(apk.readBytes())
            .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
        this.apk = apk
        feed = JSONObject()
            .put("packageName", packageName)
            .put("versionCode", versionCode)
            .put("versionName", versionName)
            .put("channel", channel)
            .put("summary", "Version $versionName of the calendar app.")
            .put("downloadUrl", "https://$HOST$RELEASES${apk.name}")
            .put("publicPageUrl", "https://$HOST/downloads/")
            .put("sha256", sha256)
            .put("sizeBytes", apk.length())
            .put("publishedAt", java.time.Instant.ofEpochMilli(apk.lastModified()).toString())
            .put("forceUpdate", forceUpdate)
            .put("releaseNotes", JSONArray().put("Built from ${apk.name}"))
    }

    fun start(): UpdateFeedStub = apply { server = StubTls.serve(HOST, ::handle) }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val feed = feed
        val apk = apk
        when {
            feed != null && path == "${RELEASES}android-latest.json" ->
                StubTls.respond(exchange, 200, feed.toString().toByteArray())
            apk != null && path == "$RELEASES${apk.name}" ->
                StubTls.respond(exchange, 200, apk.readBytes(), "application/vnd.android.package-archive")
            else -> StubTls.respond(exchange, 404, "{\"ok\":false}".toByteArray())
        }
    }

    companion object {
        const val HOST = "calendar.example"
        private const val RELEASES = "/downloads/releases/"
    }
}
