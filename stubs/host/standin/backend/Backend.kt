// Stand-in for the lock service backend: a small HTTPS server on this machine that checks SDK
// tokens (api/sdk/authentication) and records tracked events (api/sdk/tracked_events). The SDK's
// URLs stay; the test JVM's hosts file and trust store (pom.xml) point them at this server.
package standin.backend

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class Backend(private val acceptedTokens: Set<String>) {
    /** One tracked event as it arrived: its Authorization header and its JSON body. */
    data class TrackedEvent(val authorization: String?, val body: JsonObject)

    val trackedEvents = CopyOnWriteArrayList<TrackedEvent>()
    val checkedTokens = CopyOnWriteArrayList<String>()
    val hosts = CopyOnWriteArrayList<String>()

    private var server: HttpsServer? = null

    fun start() = apply {
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(serverContext())
            createContext("/api/sdk/authentication") { exchange ->
                val token = exchange.body().get("token")?.asString.orEmpty()
                checkedTokens += token
                hosts += exchange.requestHeaders.getFirst("Host")
                if (token in acceptedTokens) exchange.answer(200, "{}")
                else exchange.answer(401, """{"message": "Invalid SDK token"}""")
            }
            createContext("/api/sdk/tracked_events") { exchange ->
                trackedEvents += TrackedEvent(exchange.requestHeaders.getFirst("Authorization"), exchange.body())
                exchange.answer(201, "{}")
            }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun HttpExchange.body(): JsonObject = JsonParser.parseString(requestBody.reader().readText()).asJsonObject

    private fun HttpExchange.answer(status: Int, json: String) {
        val bytes = json.toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    /** The server's key is the one the test JVM trusts (javax.net.ssl.trustStore). */
    private fun serverContext(): SSLContext {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { load(it, password) }
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        return SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) }
    }
}
