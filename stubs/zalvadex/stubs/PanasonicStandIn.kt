/*
 * Stand-in for a Panasonic VIERA TV's network remote over http, as PanasonicClient calls it: the
 * /nrc/sdd_0.xml description, PIN pairing (X_DisplayPinCode, X_RequestAuth) and the encrypted
 * session (X_GetEncryptSessionId, X_EncryptedCommand carrying X_SendKey) through VieraCipher, and
 * the rendering control's GetVolume, GetMute, SetVolume and SetMute. Keeps its own volume, mute,
 * power, input and last key.
 */
package zalvadex.stubs

import java.io.Closeable
import java.security.SecureRandom
import java.util.Base64
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import zalvadex.tvremote.VieraCipher

class PanasonicStandIn : Closeable {
    private val random = SecureRandom()
    private val log = ReceivedLog("PanasonicStandIn")
    private val nrc = "panasonic-com:service:p00NetworkControl:1"
    private val dmr = "schemas-upnp-org:service:RenderingControl:1"
    private val inputs = listOf("TV", "HDMI1", "HDMI2")
    private var challenge: ByteArray? = null
    // application id to its 16-byte key, and the one open session
    private val keys = mutableMapOf<String, ByteArray>()
    private var session: VieraCipher? = null
    private var sessionId = ""
    private var sequence = 0

    val pin = "%04d".format(random.nextInt(10000))
    var volume = 20; private set
    var muted = false; private set
    var power = true; private set
    var input = "TV"; private set
    var lastKey = ""; private set

    private val server = loopbackServer { request ->
        synchronized(this) {
            // A message that does not decrypt or verify is refused like any other bad call.
            try { answer(request) } catch (error: IllegalArgumentException) { fault() }
        }
    }

    val port: Int get() = server.port
    val received: List<String> get() = log.toList()

    init {
        println("PanasonicStandIn: http://127.0.0.1:$port, PIN $pin")
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val text = request.body.readUtf8()
        val action = request.getHeader("SOAPAction").orEmpty().substringAfter('#').trim('"')
        log.add("${request.method} ${request.path} $action $text")
        if (request.method == "GET" && request.path == "/nrc/sdd_0.xml") {
            val actions = listOf("X_SendKey", "X_DisplayPinCode", "X_RequestAuth", "X_GetEncryptSessionId", "X_EncryptedCommand")
            return MockResponse().setHeader("Content-Type", "text/xml").setBody("<?xml version=\"1.0\"?><scpd><actionList>" +
                actions.joinToString("") { "<action><name>$it</name></action>" } + "</actionList></scpd>")
        }
        return when ("${request.path} $action") {
            "/nrc/control_0 X_DisplayPinCode" -> {
                val key = ByteArray(16).also { random.nextBytes(it) }
                challenge = key
                // The PIN is only printed to the console, where a VIERA TV shows it on its screen,
                // and the request's arguments are not read.
                println("PanasonicStandIn: PIN on screen $pin")
                reply(nrc, action, "<X_ChallengeKey>${Base64.getEncoder().encodeToString(key)}</X_ChallengeKey>")
            }
            "/nrc/control_0 X_RequestAuth" -> {
                val cipher = VieraCipher.pairing(challenge ?: return fault())
                if (tag(cipher.decrypt(tag(text, "X_AuthInfo")), "X_PinCode") != pin) return fault()
                val id = "SI" + random.nextInt(1_000_000)
                val key = ByteArray(16).also { random.nextBytes(it) }
                keys[id] = key
                challenge = null
                val result = "<X_ApplicationId>$id</X_ApplicationId><X_Keyword>${Base64.getEncoder().encodeToString(key)}</X_Keyword>"
                reply(nrc, action, "<X_AuthResult>${cipher.encrypt(result)}</X_AuthResult>")
            }
            "/nrc/control_0 X_GetEncryptSessionId" -> {
                val id = tag(text, "X_ApplicationId")
                val cipher = VieraCipher.session(keys[id] ?: return fault())
                if (tag(cipher.decrypt(tag(text, "X_EncInfo")), "X_ApplicationId") != id) return fault()
                session = cipher
                sessionId = (1 + random.nextInt(99_999)).toString()
                sequence = 1
                reply(nrc, action, "<X_ApplicationId>$id</X_ApplicationId><X_EncResult>${cipher.encrypt("<X_SessionId>$sessionId</X_SessionId>")}</X_EncResult>")
            }
            "/nrc/control_0 X_EncryptedCommand" -> {
                val cipher = session ?: return fault()
                val command = cipher.decrypt(tag(text, "X_EncInfo"))
                log.add("decrypted $command")
                val number = tag(command, "X_SequenceNumber").toIntOrNull() ?: return fault()
                if (tag(command, "X_SessionId") != sessionId || number <= sequence || !command.contains(":X_SendKey ")) return fault()
                sequence = number
                press(tag(command, "X_KeyEvent").removePrefix("NRC_").removeSuffix("-ONOFF"))
                reply(nrc, action, "<X_EncResult>${cipher.encrypt("<u:X_SendKeyResponse xmlns:u=\"urn:$nrc\"></u:X_SendKeyResponse>")}</X_EncResult>")
            }
            "/dmr/control_0 GetVolume" -> reply(dmr, action, "<CurrentVolume>$volume</CurrentVolume>")
            "/dmr/control_0 GetMute" -> reply(dmr, action, "<CurrentMute>${if (muted) 1 else 0}</CurrentMute>")
            "/dmr/control_0 SetVolume" -> {
                volume = tag(text, "DesiredVolume").toIntOrNull()?.takeIf { it in 0..100 } ?: return fault()
                reply(dmr, action, "")
            }
            "/dmr/control_0 SetMute" -> { muted = tag(text, "DesiredMute") == "1"; reply(dmr, action, "") }
            // Plain X_SendKey is refused: this TV lists X_GetEncryptSessionId, so keys come encrypted.
            else -> fault()
        }
    }

    private fun press(key: String) {
        lastKey = key
        when (key) {
            "VOLUP" -> volume = minOf(100, volume + 1)
            "VOLDOWN" -> volume = maxOf(0, volume - 1)
            "MUTE" -> muted = !muted
            "POWER" -> power = !power
            "CHG_INPUT" -> input = inputs[(inputs.indexOf(input) + 1) % inputs.size]
        }
    }

    /** The text inside the first element with this local name, any prefix dropped. */
    private fun tag(xml: String, name: String) =
        Regex("<(?:\\w+:)?$name(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?$name>", RegexOption.DOT_MATCHES_ALL).find(xml)?.groupValues?.get(1).orEmpty()

    private fun reply(service: String, action: String, content: String) = MockResponse().setHeader("Content-Type", "text/xml; charset=utf-8")
        .setBody("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" +
            "<u:${action}Response xmlns:u=\"urn:$service\">$content</u:${action}Response></s:Body></s:Envelope>")

    private fun fault() = MockResponse().setResponseCode(500).setHeader("Content-Type", "text/xml; charset=utf-8")
        .setBody("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault>" +
            "<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring></s:Fault></s:Body></s:Envelope>")

    override fun close() = server.shutdown()
}
