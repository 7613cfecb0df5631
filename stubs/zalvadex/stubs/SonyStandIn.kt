/*
 * Stands in for a Sony BRAVIA TV's IP control, which SonyTvClient talks to: JSON-RPC on
 * /sony/<service> and IRCC (SOAP) on /sony/IRCC, both behind the pre-shared key in X-Auth-PSK.
 * Listens on 127.0.0.1 on an ephemeral port, answers from its own state and prints what it takes.
 */
package zalvadex.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.Closeable
import java.util.Base64
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class SonyStandIn(private val psk: String) : Closeable {
    private class Api(val version: String, val answer: (JsonObject) -> Any)
    private class Refusal(val code: Int, message: String) : Exception(message)
    private class Setting(var value: String, val choices: List<String> = emptyList(), val range: IntRange? = null)

    private val gson = Gson()
    private val log = ReceivedLog("SonyStandIn")

    private var power = "active"
    private var volume = 25
    private var muted = false
    private var content = "extInput:hdmi?port=1"
    private var app = ""
    private var text = ""
    private var wol = false
    private var powerSaving = "off"
    private var reboots = 0
    var lastKey = ""
        private set

    private val keys = listOf("Up", "Down", "Left", "Right", "Confirm", "Home", "Return", "VolumeUp", "VolumeDown",
        "Mute", "TvPower", "Input", "Num1", "Num2", "Hdmi1", "DemoMode").withIndex().associate { (index, name) ->
        // IRCC codes are base64 of a 13-byte frame; this TV numbers its keys in order.
        name to Base64.getEncoder().encodeToString(byteArrayOf(0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, (index + 1).toByte(), 3))
    }
    private val apps = mapOf(
        "com.sony.dtv.com.example.video" to "视频", "com.sony.dtv.com.example.music" to "音乐")
    private val inputs = (1..3).associate { "extInput:hdmi?port=$it" to "HDMI $it" }
    private val settings = mapOf(
        "video" to linkedMapOf(
            "pictureMode" to Setting("standard", listOf("vivid", "standard", "cinema", "custom")),
            "brightness" to Setting("25", range = 0..50),
            "colorTemperature" to Setting("neutral", listOf("cool", "neutral", "warm"))),
        "sound" to linkedMapOf("outputTerminal" to Setting("speaker", listOf("speaker", "hdmi", "speaker_hdmi"))),
        "speaker" to linkedMapOf("tvPosition" to Setting("tableTop", listOf("tableTop", "wallMount"))),
    )

    private val apis: Map<String, Api> = mapOf(
        "guide/getSupportedApiInfo" to Api("1.0") { p ->
            val wanted = p.getAsJsonArray("services")?.map { it.asString }
            // Each version entry carries only its version string; a real BRAVIA also reports
            // details such as protocols and authLevel for each version.
            listOf(apisByService().filterKeys { wanted == null || it in wanted }.map { (service, list) ->
                mapOf("service" to service, "apis" to list.map { (name, api) -> mapOf("name" to name, "versions" to listOf(mapOf("version" to api.version))) })
            })
        },
        "system/getSystemInformation" to Api("1.0") {
            listOf(mapOf("product" to "TV", "model" to "KD-55X85J", "name" to "BRAVIA", "macAddr" to "10:4f:a8:00:12:34"))
        },
        "system/getPowerStatus" to Api("1.0") { listOf(mapOf("status" to power)) },
        "system/setPowerStatus" to Api("1.0") { p -> power = if (p.get("status").asBoolean) "active" else "standby"; listOf<Any>() },
        "system/getRemoteControllerInfo" to Api("1.0") {
            listOf(mapOf("bundled" to true, "type" to "IR_REMOTE_BUNDLE_TYPE_AEP_N"), keys.map { mapOf("name" to it.key, "value" to it.value) })
        },
        "system/getWolMode" to Api("1.0") { listOf(mapOf("enabled" to wol)) },
        "system/setWolMode" to Api("1.0") { p -> wol = p.get("enabled").asBoolean; listOf<Any>() },
        "system/setPowerSavingMode" to Api("1.0") { p ->
            powerSaving = p.get("mode").asString.takeIf { it in listOf("off", "low", "high", "pictureOff") } ?: throw Refusal(3, "Illegal Argument")
            listOf<Any>()
        },
        "system/requestReboot" to Api("1.0") { reboots++; listOf<Any>() },
        "audio/getVolumeInformation" to Api("1.0") {
            listOf(listOf(mapOf("target" to "speaker", "volume" to volume, "mute" to muted, "minVolume" to 0, "maxVolume" to 100)))
        },
        "audio/setAudioVolume" to Api("1.0") { p ->
            volume = p.get("volume").asString.toIntOrNull()?.takeIf { it in 0..100 } ?: throw Refusal(3, "Illegal Argument")
            // By this point the volume string was read as an absolute number, so "+5" sets 5 and
            // "-5" is refused, where a real BRAVIA takes such signed strings as steps up or down
            // from the current volume.
            listOf(0)
        },
        "audio/setAudioMute" to Api("1.0") { p -> muted = p.get("status").asBoolean; listOf(0) },
        "audio/getSoundSettings" to Api("1.1") { p -> read("sound", p) },
        "audio/setSoundSettings" to Api("1.1") { p -> write("sound", p) },
        "audio/getSpeakerSettings" to Api("1.0") { p -> read("speaker", p) },
        "audio/setSpeakerSettings" to Api("1.0") { p -> write("speaker", p) },
        "video/getPictureQualitySettings" to Api("1.0") { p -> read("video", p) },
        "video/setPictureQualitySettings" to Api("1.0") { p -> write("video", p) },
        "avContent/getPlayingContentInfo" to Api("1.0") {
            // While an app is in front there is no playing content, as on the TV.
            if (content.isEmpty()) throw Refusal(7, "Illegal State")
            listOf(mapOf("uri" to content, "source" to "extInput:hdmi", "title" to inputs[content]))
        },
        "avContent/getCurrentExternalInputsStatus" to Api("1.0") {
            listOf(inputs.map { (uri, title) -> mapOf("uri" to uri, "title" to title, "label" to "", "connection" to uri.endsWith("1"), "status" to if (uri == content) "true" else "false") })
        },
        "avContent/setPlayContent" to Api("1.0") { p ->
            content = p.get("uri").asString.takeIf { it in inputs } ?: throw Refusal(3, "Illegal Argument")
            app = ""
            listOf<Any>()
        },
        "appControl/getApplicationList" to Api("1.0") { listOf(apps.map { (uri, title) -> mapOf("title" to title, "uri" to uri, "icon" to "") }) },
        "appControl/setActiveApp" to Api("1.0") { p ->
            app = p.get("uri").asString.takeIf { it in apps } ?: throw Refusal(3, "Illegal Argument")
            content = ""
            listOf<Any>()
        },
        "appControl/setTextForm" to Api("1.0") { p -> text = p.get("text").asString; listOf<Any>() },
        "appControl/terminateApps" to Api("1.0") { app = ""; listOf<Any>() },
    )

    private fun apisByService() = apis.entries.groupBy({ it.key.substringBefore('/') }, { it.key.substringAfter('/') to it.value })

    private fun read(group: String, p: JsonObject): Any {
        val target = p.get("target")?.asString.orEmpty()
        return listOf(settings.getValue(group).filterKeys { target.isEmpty() || it == target }.map { (name, setting) ->
            val candidate = setting.range?.let { listOf(mapOf("min" to it.first, "max" to it.last, "step" to 1)) }
                ?: setting.choices.map { mapOf("value" to it) }
            mapOf("target" to name, "currentValue" to setting.value, "isAvailable" to true, "candidate" to candidate)
        })
    }

    private fun write(group: String, p: JsonObject): Any {
        for (item in p.getAsJsonArray("settings")) {
            val target = item.asJsonObject.get("target").asString
            val value = item.asJsonObject.get("value").asString
            val setting = settings.getValue(group)[target] ?: throw Refusal(3, "Illegal Argument")
            val number = value.toIntOrNull()
            if (value !in setting.choices && (number == null || setting.range == null || number !in setting.range)) throw Refusal(3, "Illegal Argument")
            setting.value = value
        }
        return listOf<Any>()
    }

    private val server = loopbackServer { request -> synchronized(this) { answer(request) } }

    init {
        println("SonyStandIn: BRAVIA IP control on 127.0.0.1:${server.port}, pre-shared key $psk")
    }

    val port: Int get() = server.port

    val received: List<String> get() = log.toList()

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty()
        val body = request.body.readUtf8()
        if (request.method != "POST" || !path.startsWith("/sony/")) return take("${request.method} $path", MockResponse().setResponseCode(404))
        if (request.getHeader("X-Auth-PSK") != psk) {
            return take("refused $path: wrong pre-shared key", MockResponse().setResponseCode(403).setBody("{\"error\":[403,\"Forbidden\"]}"))
        }
        if (path == "/sony/IRCC") {
            val code = Regex("<IRCCCode>([^<]*)</IRCCCode>").find(body)?.groupValues?.get(1)
            val name = keys.entries.firstOrNull { it.value == code }?.key
            if (request.getHeader("SOAPACTION") != "\"urn:schemas-sony-com:service:IRCC:1#X_SendIRCC\"" || name == null) {
                return take("IRCC refused $code", MockResponse().setResponseCode(500).setBody("<s:Envelope><s:Body><s:Fault><faultstring>UPnPError</faultstring></s:Fault></s:Body></s:Envelope>"))
            }
            lastKey = name
            return take("IRCC $code ($name)", MockResponse().setHeader("Content-Type", "text/xml; charset=utf-8")
                .setBody("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:X_SendIRCCResponse xmlns:u=\"urn:schemas-sony-com:service:IRCC:1\"/></s:Body></s:Envelope>"))
        }
        val call = JsonParser.parseString(body).asJsonObject
        val name = "${path.removePrefix("/sony/")}/${call.get("method").asString}"
        val params = call.getAsJsonArray("params") ?: JsonArray()
        val reply = mutableMapOf<String, Any>("id" to call.get("id").asInt)
        val api = apis[name]
        try {
            when {
                api == null -> throw Refusal(12, "No Such Method")
                // Each method answers to exactly one version here; a real BRAVIA can accept
                // several versions of some methods, such as 1.0 and 1.2 of setAudioVolume.
                api.version != call.get("version")?.asString -> throw Refusal(14, "Unsupported Version")
                else -> reply["result"] = api.answer(params.firstOrNull()?.takeIf { it.isJsonObject }?.asJsonObject
                    ?: JsonObject().apply { params.firstOrNull()?.let { add("text", it) } })
            }
        } catch (refusal: Refusal) {
            reply["error"] = listOf(refusal.code, refusal.message)
        } catch (bad: RuntimeException) {
            reply["error"] = listOf(3, "Illegal Argument")
        }
        return take("$name $params", MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(reply)))
    }

    private fun take(line: String, response: MockResponse): MockResponse {
        log.add(line)
        return response
    }

    override fun close() = server.shutdown()
}
