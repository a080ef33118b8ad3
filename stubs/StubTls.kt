// Part of the stand-ins in stubs/, not of the app: TLS for the stand-in servers. One self-signed
// certificate for the host names the app calls, made once with the JDK's keytool, serves every
// stand-in, and starting one makes this JVM's HTTPS connections trust it.
package uk.co.pelvirel.daymeld.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

object StubTls {
    private const val PASSWORD = "stand-in"
    private val keyStoreFile = File("target/stubs/stand-in-tls.p12")

    private val context: SSLContext by lazy {
        if (!keyStoreFile.exists()) {
            keyStoreFile.parentFile.mkdirs()
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=reminders.example",
                "-ext", "SAN=dns:reminders.example,dns:calendar.example",
                "-storetype", "PKCS12", "-keystore", keyStoreFile.path,
                "-storepass", PASSWORD, "-keypass", PASSWORD,
            ).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { "keytool failed: $output" }
        }
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            keyStoreFile.inputStream().use { load(it, PASSWORD.toCharArray()) }
        }
        val keys = KeyManagerFactory.getInstance("SunX509").apply { init(keyStore, PASSWORD.toCharArray()) }
        val trust = TrustManagerFactory.getInstance("PKIX").apply { init(keyStore) }
        SSLContext.getInstance("TLS", "SunJSSE").apply { init(keys.keyManagers, trust.trustManagers, null) }
    }

    /**
     * Serves HTTPS on port 443 of the address that the host name resolves to (stubs/hosts).
     */
    fun serve(hostName: String, handler: (HttpExchange) -> Unit): HttpsServer {
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName(hostName), 443), 0)
        server.httpsConfigurator = HttpsConfigurator(context)
        server.createContext("/") { exchange ->
            exchange.use { runCatching { handler(it) }.onFailure { error -> respond(it, 500, error.toString().toByteArray()) } }
        }
        server.start()
        return server
    }

    fun respond(exchange: HttpExchange, status: Int, body: ByteArray, contentType: String = "application/json") {
        exchange.responseHeaders.set("Content-Type", contentType)
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
    }
}
