// Stand-in of the reminders server at https://reminders.example, which can't be had here. It
// serves the three paths NativeReminderSmartSync calls, in the JSON shapes that code reads, from
// the reminders and version a test or run puts in, and keeps the push registrations it receives.
package uk.co.pelvirel.daymeld.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsServer
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class RemindersServerStub(
    /** The X-Native-Sync-Token a request must carry, if any. */
    private val syncToken: String? = null,
    /** A cookie (name=value) a request's Cookie header must hold, if any. */
    private val cookie: String? = null,
    private val pushConfigured: Boolean = true,
) {
    @Volatile private var version = 0L
    @Volatile private var reminders = JSONArray()
    private var server: HttpsServer? = null

    /** Each request's method and path, in arrival order. */
    val requests: MutableList<String> = CopyOnWriteArrayList()
    val pushRegistrations: MutableList<JSONObject> = CopyOnWriteArrayList()

    fun putReminders(reminders: JSONArray, version: Long) {
        this.reminders = JSONArray(reminders.toString())
        this.version = version
    }

    fun start(): RemindersServerStub = apply { server = StubTls.serve(HOST, ::handle) }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        requests += "${exchange.requestMethod} $path"
        if (!authorised(exchange)) {
            return send(exchange, 401, JSONObject().put("ok", false).put("error", JSONObject().put("code", "AUTH_REQUIRED").put("message", "Sign in to sync reminders.")))
        }
        val sync = JSONObject().put("version", version)
        when ("${exchange.requestMethod} $path") {
            "GET /ajax/native/reminders/version" -> send(exchange, 200, ok(JSONObject().put("sync", sync)))
            "GET /ajax/native/reminders/feed" -> {
                val limit = Regex("(?:^|&)limit=(\\d+)").find(exchange.requestURI.rawQuery.orEmpty())?.groupValues?.get(1)?.toInt() ?: Int.MAX_VALUE
                val page = JSONArray()
                for (index in 0 until minOf(limit, reminders.length())) page.put(reminders.get(index))
                send(exchange, 200, ok(JSONObject().put("sync", sync).put("reminders", page)))
            }
            "POST /ajax/native/push/register" -> {
                val body = JSONObject(exchange.requestBody.bufferedReader().readText())
                if (body.optString("device_token").isBlank()) {
                    return send(exchange, 422, JSONObject().put("ok", false).put("error", JSONObject().put("code", "DEVICE_TOKEN_REQUIRED")))
                }
                pushRegistrations += body
                send(exchange, 200, ok(JSONObject().put("push_configured", pushConfigured)))
            }
            else -> send(exchange, 404, JSONObject().put("ok", false).put("error", JSONObject().put("code", "NOT_FOUND")))
        }
    }

    private fun authorised(exchange: HttpExchange): Boolean {
        val headers = exchange.requestHeaders
        val tokenOk = syncToken != null && headers.getFirst("X-Native-Sync-Token") == syncToken
        val cookieOk = cookie != null && headers.getFirst("Cookie").orEmpty().split(";").any { it.trim() == cookie }
        return tokenOk || cookieOk
    }

    private fun ok(data: JSONObject) = JSONObject().put("ok", true).put("data", data)

    private fun send(exchange: HttpExchange, status: Int, body: JSONObject) {
        StubTls.respond(exchange, status, body.toString().toByteArray())
    }

    companion object {
        const val HOST = "reminders.example"
    }
}
