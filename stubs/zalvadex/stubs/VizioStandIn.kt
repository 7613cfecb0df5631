/*
 * Stand-in for a VIZIO SmartCast TV's API over https, as VizioClient calls it: PUT /pairing/start
 * and /pairing/pair with the PIN it prints (giving an AUTH_TOKEN), then, with that token in the
 * AUTH header, GET /state/device/power_mode and PUT /key_command/. Keeps its own power, volume,
 * mute, input and last key.
 */
package zalvadex.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.Closeable
import java.security.SecureRandom
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class VizioStandIn : Closeable {
    private val random = SecureRandom()
    private val gson = Gson()
    private val log = ReceivedLog("VizioStandIn")
    private val inputs = listOf("CAST", "HDMI-1", "HDMI-2")
    // device id to its pairing request token, and the tokens granted
    private val pending = mutableMapOf<String, Long>()
    private val tokens = mutableSetOf<String>()

    val pin = "%04d".format(random.nextInt(10000))
    var power = true; private set
    var volume = 15; private set
    var muted = false; private set
    var input = "CAST"; private set
    var lastKey = ""; private set

    private val server = loopbackServer(tls = true) { request -> synchronized(this) { answer(request) } }

    val port: Int get() = server.port
    val received: List<String> get() = log.toList()

    init {
        println("VizioStandIn: https://127.0.0.1:$port, PIN $pin")
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val text = request.body.readUtf8()
        log.add("${request.method} ${request.path} AUTH=${request.getHeader("AUTH").orEmpty()} $text")
        val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
        return when ("${request.method} ${request.path}") {
            "PUT /pairing/start" -> {
                val token = 1L + random.nextInt(999_999)
                pending[body.get("DEVICE_ID")?.asString ?: return result("INVALID_PARAMETER")] = token
                println("VizioStandIn: PIN on screen $pin")
                result("SUCCESS", "ITEM" to mapOf("CHALLENGE_TYPE" to 1, "PAIRING_REQ_TOKEN" to token))
            }
            "PUT /pairing/pair" -> {
                val id = body.get("DEVICE_ID")?.asString
                if (id == null || pending[id] == null || body.get("PAIRING_REQ_TOKEN")?.asLong != pending[id] || body.get("CHALLENGE_TYPE")?.asInt != 1) {
                    return result("INVALID_PARAMETER")
                }
                // A wrong PIN keeps the request open, so the pairing can be retried.
                if (body.get("RESPONSE_VALUE")?.asString != pin) return result("PAIRING_DENIED")
                pending.remove(id)
                val token = "Z" + ByteArray(8).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
                tokens += token
                result("SUCCESS", "ITEM" to mapOf("AUTH_TOKEN" to token))
            }
            "GET /state/device/power_mode" -> {
                if (request.getHeader("AUTH") !in tokens) return result("BLOCKED")
                result("SUCCESS", "ITEMS" to listOf(mapOf("CNAME" to "power_mode", "NAME" to "Power Mode", "VALUE" to if (power) 1 else 0)))
            }
            "PUT /key_command/" -> {
                if (request.getHeader("AUTH") !in tokens) return result("BLOCKED")
                for (element in body.getAsJsonArray("KEYLIST") ?: return result("INVALID_PARAMETER")) {
                    val key = element.asJsonObject
                    // ACTION in each KEYLIST entry is not read, so KEYDOWN, KEYUP and KEYPRESS all
                    // act as one press, where a real SmartCast TV tells them apart.
                    press(key.get("CODESET").asInt, key.get("CODE").asInt)
                }
                result("SUCCESS")
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun press(codeset: Int, code: Int) {
        lastKey = "$codeset:$code"
        when (lastKey) {
            "11:0" -> power = false
            "11:1" -> power = true
            "11:2" -> power = !power
            "5:0" -> volume = maxOf(0, volume - 1)
            "5:1" -> volume = minOf(100, volume + 1)
            "5:4" -> muted = !muted
            "7:1" -> input = inputs[(inputs.indexOf(input) + 1) % inputs.size]
        }
    }

    private fun result(status: String, vararg items: Pair<String, Any>) = MockResponse().setHeader("Content-Type", "application/json")
        .setBody(gson.toJson(mapOf("STATUS" to mapOf("RESULT" to status, "DETAIL" to status)) + items))

    override fun close() = server.shutdown()
}
