/*
 * Stands in for a Samsung Tizen TV's local remote-control service: the wss channel
 * /api/v2/channels/samsung.remote.control (a token granted on the first connect, remote keys and
 * text taken) and GET /api/v2/ device info, over TLS with a self-signed certificate. Listens on
 * 127.0.0.1 only.
 */
package zalvadex.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.Closeable
import java.util.Base64
import java.util.Collections
import java.util.UUID
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse

class SamsungStandIn : Closeable {
    private val log = ReceivedLog("SamsungStandIn")
    private val tokens = Collections.synchronizedSet(mutableSetOf<String>())

    // The TV's state, changed by the keys and text it takes.
    private var power = true
    private var volume = 15
    private var muted = false
    private var input = "HDMI1"
    private var app = ""
    private var text = ""
    private var lastKey = ""

    private val server = loopbackServer(tls = true) { request ->
        when {
            // Only the token query parameter is read; the name parameter, which a real Tizen TV
            // uses to label the client, is ignored.
            request.path.orEmpty().startsWith("/api/v2/channels/samsung.remote.control") ->
                MockResponse().withWebSocketUpgrade(channel(request.requestUrl?.queryParameter("token").orEmpty()))
            request.method == "GET" && request.path == "/api/v2/" -> {
                log.add("device info")
                MockResponse().setBody(info()).setHeader("Content-Type", "application/json")
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    val port: Int get() = server.port
    val received: List<String> get() = log.toList()

    init {
        println("SamsungStandIn: wss and https on 127.0.0.1:$port")
    }

    private fun info() = synchronized(this) {
        JsonObject().apply {
            add("device", JsonObject().apply {
                addProperty("name", "[TV] Samsung Stand-in")
                addProperty("modelName", "QA55STANDIN")
                addProperty("PowerState", if (power) "on" else "standby")
                addProperty("TokenAuthSupport", "true")
            })
            addProperty("type", "Samsung SmartTV")
        }.toString()
    }

    private fun channel(token: String) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
            val data = JsonObject().apply { addProperty("id", UUID.randomUUID().toString()) }
            // A token this TV issued skips the prompt; otherwise the viewer allows the remote and
            // a new token is granted.
            if (token.isNotEmpty() && token in tokens) {
                log.add("connect with token")
            } else {
                val granted = (10_000_000..99_999_999).random().toString()
                tokens += granted
                data.addProperty("token", granted)
                log.add("connect allowed, token $granted")
            }
            // The connect event's data holds only id and, when newly granted, token; a real TV's
            // data also lists the connected clients.
            webSocket.send(JsonObject().apply { addProperty("event", "ms.channel.connect"); add("data", data) }.toString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
            val params = message?.get("params")?.takeIf { it.isJsonObject }?.asJsonObject
            if (message?.get("method")?.asString != "ms.remote.control" || params == null) return log.add("not understood: $text")
            // Cmd is not read for SendRemoteKey, so Press, Release and Click each count as one
            // key, where a real TV holds a key from Press until Release.
            when (params.get("TypeOfRemote")?.asString) {
                "SendRemoteKey" -> key(params.get("DataOfCmd")?.asString.orEmpty())
                "SendInputString" -> synchronized(this@SamsungStandIn) {
                    this@SamsungStandIn.text = String(Base64.getDecoder().decode(params.get("Cmd")?.asString.orEmpty()))
                    log.add("text ${this@SamsungStandIn.text}")
                }
                else -> log.add("not understood: $text")
            }
        }
    }

    private fun key(name: String) = synchronized(this) {
        lastKey = name
        when (name) {
            "KEY_VOLUP" -> volume = (volume + 1).coerceAtMost(100)
            "KEY_VOLDOWN" -> volume = (volume - 1).coerceAtLeast(0)
            "KEY_MUTE" -> muted = !muted
            "KEY_POWER" -> power = !power
            "KEY_SOURCE" -> input = if (input == "HDMI1") "HDMI2" else "HDMI1"
            "KEY_HOME" -> app = "home"
        }
        log.add("key $name (volume $volume, muted $muted, power $power, input $input)")
    }

    override fun close() = server.shutdown()
}
