/*
 * Stand-in for a Philips TV's jointSPACE 6 API over https, as PhilipsClient calls it: pair/request
 * and pair/grant with the PIN it prints (and the client's HMAC signature), then Digest auth with the
 * device id and the granted auth key for system, sources, applications, audio/volume, input/key,
 * sources/current and activities/launch. Keeps its own volume, mute, input, app and last key.
 */
package zalvadex.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.Closeable
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class PhilipsStandIn : Closeable {
    private val random = SecureRandom()
    private val gson = Gson()
    private val log = ReceivedLog("PhilipsStandIn")
    private val realm = "PhilipsStandIn"
    private val nonces = ConcurrentHashMap.newKeySet<String>()
    // device id to (auth key, timestamp) while pairing, and device id to auth key once granted
    private val pending = ConcurrentHashMap<String, Pair<String, Long>>()
    private val paired = ConcurrentHashMap<String, String>()
    private val sources = linkedMapOf("hdmi1" to "HDMI 1", "hdmi2" to "HDMI 2", "tv" to "电视")
    private val apps = linkedMapOf("org.example.video" to "视频", "org.example.music" to "音乐")

    val pin = "%04d".format(random.nextInt(10000))
    var volume = 12; private set
    var muted = false; private set
    var input = "hdmi1"; private set
    var app = ""; private set
    var lastKey = ""; private set

    private val server = loopbackServer(tls = true) { request -> synchronized(this) { answer(request) } }

    val port: Int get() = server.port
    val received: List<String> get() = log.toList()

    init {
        println("PhilipsStandIn: https://127.0.0.1:$port, PIN $pin")
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty()
        val text = request.body.readUtf8()
        log.add("${request.method} $path $text")
        val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
        if (path == "/6/pair/request" && request.method == "POST") {
            val id = body.getAsJsonObject("device").get("id").asString
            val key = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
            val timestamp = System.currentTimeMillis() / 1000
            pending[id] = key to timestamp
            println("PhilipsStandIn: pairing $id, PIN $pin")
            // The PIN is only printed, not shown on a screen, and only device.id is read from the
            // request. The 60-second timeout returned here is never enforced, so a pending pairing
            // stays until it is granted.
            return json(mapOf("error_id" to "SUCCESS", "auth_key" to key, "timestamp" to timestamp, "timeout" to 60))
        }
        val user = authorized(request) { pending[it]?.first.takeIf { path == "/6/pair/grant" } ?: paired[it] }
            ?: return MockResponse().setResponseCode(401).addHeader("WWW-Authenticate",
                "Digest realm=\"$realm\", qop=\"auth\", nonce=\"${newNonce()}\"")
        return when ("${request.method} $path") {
            "POST /6/pair/grant" -> {
                val (key, timestamp) = pending[user] ?: return json(mapOf("error_id" to "NOT_PAIRING"))
                val auth = body.getAsJsonObject("auth")
                val ok = auth.get("pin")?.asString == pin && auth.get("auth_timestamp")?.asLong == timestamp &&
                    auth.get("auth_signature")?.asString == signature("$timestamp$pin")
                if (!ok) return json(mapOf("error_id" to "INVALID_PIN", "error_text" to "Wrong PIN"))
                pending.remove(user)
                paired[user] = key
                json(mapOf("error_id" to "SUCCESS", "error_text" to "Authorization completed"))
            }
            "GET /6/system" -> json(mapOf("name" to "Philips 客厅", "model" to "StandIn 55", "api_version" to mapOf("Major" to 6, "Minor" to 0, "Patch" to 0)))
            "GET /6/sources" -> json(sources.mapValues { mapOf("name" to it.value) })
            "GET /6/applications" -> json(mapOf("version" to 1, "applications" to apps.map { (name, label) ->
                mapOf("label" to label, "intent" to mapOf("component" to mapOf("packageName" to name, "className" to "$name.Main"), "action" to "android.intent.action.MAIN"))
            }))
            "GET /6/audio/volume" -> json(mapOf("current" to volume, "min" to 0, "max" to 60, "muted" to muted))
            "POST /6/audio/volume" -> {
                body.get("current")?.asInt?.let { if (it !in 0..60) return MockResponse().setResponseCode(400); volume = it }
                body.get("muted")?.asBoolean?.let { muted = it }
                MockResponse()
            }
            "POST /6/input/key" -> { lastKey = body.get("key").asString; MockResponse() }
            "POST /6/sources/current" -> {
                val id = body.get("id").asString
                if (id !in sources) return MockResponse().setResponseCode(404)
                input = id
                MockResponse()
            }
            "POST /6/activities/launch" -> {
                val name = body.getAsJsonObject("intent").getAsJsonObject("component").get("packageName").asString
                if (name !in apps) return MockResponse().setResponseCode(404)
                app = name
                MockResponse()
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun newNonce() = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }.also { nonces += it }

    /**
     * The Digest user when the Authorization header answers one of this stand-in's nonces (each used
     * once) with qop=auth and MD5 for the password that secret(user) gives; null otherwise.
     */
    private fun authorized(request: RecordedRequest, secret: (String) -> String?): String? {
        val header = request.getHeader("Authorization")?.takeIf { it.startsWith("Digest ") } ?: return null
        val p = Regex("""(\w+)=(?:"((?:[^"\\]|\\.)*)"|([^,\s]+))""").findAll(header.substring(7))
            .associate { it.groupValues[1] to (it.groupValues[2].replace(Regex("""\\(.)"""), "$1").ifEmpty { it.groupValues[3] }) }
        val user = p["username"] ?: return null
        val password = secret(user) ?: return null
        val nonce = p["nonce"] ?: return null
        if (p["realm"] != realm || p["uri"] != request.path || p["qop"] != "auth" || (p["algorithm"] ?: "MD5") != "MD5") return null
        if (!nonces.remove(nonce)) return null
        val ha1 = md5("$user:$realm:$password")
        val ha2 = md5("${request.method}:${request.path}")
        val expected = md5("$ha1:$nonce:${p["nc"]}:${p["cnonce"]}:auth:$ha2")
        return user.takeIf { MessageDigest.isEqual(expected.toByteArray(), p["response"].orEmpty().toByteArray()) }
    }

    /** The grant signature: Base64 of the lowercase hex HMAC-SHA1 digest, keyed with jointSPACE's shared secret. */
    private fun signature(text: String) = Mac.getInstance("HmacSHA1").run {
        init(SecretKeySpec(Base64.getDecoder().decode(SHARED), "HmacSHA1"))
        Base64.getEncoder().encodeToString(doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) }.toByteArray())
    }

    private fun md5(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun json(value: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(value))

    override fun close() = server.shutdown()

    private companion object {
        const val SHARED = "ZmVay1EQVFOaZhwQ4Kv81ypLAZNczV9sG4KkseXWn1NEk6cXmPKO/MCa9sryslvLCFMnNe4Z4CPXzToowvhHvA=="
    }
}
