/*
 * Stands in for an LG webOS TV's SSAP service: the wss register exchange (answered with
 * "registered" and a client key), the ssap:// requests LgClient makes, and the pointer-input
 * socket for buttons, over TLS with a self-signed certificate. Listens on 127.0.0.1 only.
 */
package zalvadex.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.Closeable
import java.util.Collections
import java.util.UUID
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse

class LgStandIn : Closeable {
    private val log = ReceivedLog("LgStandIn")
    private val keys = Collections.synchronizedSet(mutableSetOf<String>())
    private val pointers = Collections.synchronizedSet(mutableSetOf<String>())
    private val apps = linkedMapOf("com.webos.app.home" to "主页", "netflix" to "Netflix", "youtube.leanback.v4" to "YouTube")
    private val inputs = linkedMapOf("HDMI_1" to "HDMI 1", "HDMI_2" to "HDMI 2")

    // The TV's state, changed by the requests and buttons it takes.
    private var power = true
    private var volume = 10
    private var muted = false
    private var input = "HDMI_1"
    private var app = "com.webos.app.home"
    private var text = ""
    private var lastKey = ""

    private val server = loopbackServer(tls = true) { request ->
        val path = request.path.orEmpty()
        when {
            path == "/" -> MockResponse().withWebSocketUpgrade(Main())
            path.removePrefix("/pointer/") in pointers -> MockResponse().withWebSocketUpgrade(Pointer())
            else -> MockResponse().setResponseCode(404)
        }
    }

    val port: Int get() = server.port
    val received: List<String> get() = log.toList()

    init {
        println("LgStandIn: wss on 127.0.0.1:$port")
    }

    private inner class Main : WebSocketListener() {
        @Volatile private var registered = false

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = runCatching { JsonParser.parseString(text).asJsonObject }.getOrElse { return log.add("not understood: $text") }
            val id = message.get("id")?.asString.orEmpty()
            val payload = message.get("payload")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
            val answer = JsonObject().apply { addProperty("id", id) }
            if (message.get("type")?.asString == "register") {
                // A known key is registered again at once; otherwise the viewer allows the prompt
                // and a new key is issued.
                val offered = payload.get("client-key")?.asString.orEmpty()
                // Registration here ignores the payload's manifest and its permissions, and it
                // issues an unknown client a key at once with no prompt. A webOS TV first answers
                // a new client with a PROMPT pairing response and sends registered only after the
                // viewer accepts. It also checks later requests against the permissions the
                // manifest asked for, whereas here a registered client may make every request that
                // request handles.
                val key = offered.takeIf { it in keys } ?: UUID.randomUUID().toString().replace("-", "").also { keys += it }
                registered = true
                log.add(if (key == offered) "register with known key" else "register allowed, key $key")
                answer.addProperty("type", "registered")
                answer.add("payload", JsonObject().apply { addProperty("client-key", key) })
            } else {
                val uri = message.get("uri")?.asString.orEmpty().removePrefix("ssap://")
                val result = if (registered) synchronized(this@LgStandIn) { request(uri, payload) } else null
                log.add("request $uri $payload${if (result == null) " refused" else ""}")
                if (result == null) {
                    answer.addProperty("type", "error")
                    answer.addProperty("error", if (registered) "404 no such service or method" else "401 insufficient permissions")
                } else {
                    answer.addProperty("type", "response")
                    answer.add("payload", result.apply { addProperty("returnValue", true) })
                }
            }
            webSocket.send(answer.toString())
        }
    }

    private fun request(uri: String, payload: JsonObject): JsonObject? = JsonObject().apply {
        when (uri) {
            "system/getSystemInfo" -> addProperty("modelName", "OLED55STANDIN")
            "com.webos.applicationManager/listLaunchPoints" -> add("launchPoints", JsonArray().apply {
                apps.forEach { (id, title) -> add(JsonObject().apply { addProperty("id", id); addProperty("title", title) }) }
            })
            "tv/getExternalInputList" -> add("devices", JsonArray().apply {
                inputs.forEach { (id, label) -> add(JsonObject().apply { addProperty("id", id); addProperty("label", label); addProperty("connected", id == input) }) }
            })
            "audio/getVolume" -> add("volumeStatus", JsonObject().apply { addProperty("volume", volume); addProperty("muted", muted) })
            "audio/setVolume" -> volume = payload.get("volume")?.asInt?.takeIf { it in 0..100 } ?: return null
            "audio/setMute" -> muted = payload.get("mute")?.asBoolean ?: return null
            "system/turnOff" -> power = false
            "com.webos.service.ime/insertText" -> text = payload.get("text")?.asString ?: return null
            "tv/switchInput" -> input = payload.get("inputId")?.asString?.takeIf { it in inputs } ?: return null
            "system.launcher/launch" -> app = payload.get("id")?.asString?.takeIf { it in apps } ?: return null
            "com.webos.service.networkinput/getPointerInputSocket" -> {
                val path = UUID.randomUUID().toString()
                pointers += path
                addProperty("socketPath", "wss://127.0.0.1:$port/pointer/$path")
            }
            else -> return null
        }
    }

    private inner class Pointer : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val fields = text.lines().filter { ':' in it }.associate { it.substringBefore(':') to it.substringAfter(':') }
            if (fields["type"] != "button" || fields["name"].isNullOrEmpty()) return log.add("pointer not understood: $text")
            synchronized(this@LgStandIn) {
                lastKey = fields.getValue("name")
                when (lastKey) {
                    "VOLUMEUP" -> volume = (volume + 1).coerceAtMost(100)
                    "VOLUMEDOWN" -> volume = (volume - 1).coerceAtLeast(0)
                    "MUTE" -> muted = !muted
                    "HOME" -> app = "com.webos.app.home"
                }
            }
            log.add("button $lastKey")
        }
    }

    override fun close() = server.shutdown()
}
