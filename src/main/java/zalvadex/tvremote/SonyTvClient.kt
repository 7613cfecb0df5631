/*
 * Sends control commands to a Sony TV in two forms: JSON-RPC bodies posted to /sony/<service> with
 * the configuration's secret in X-Auth-PSK, and SOAP X_SendIRCC envelopes for remote keys. inspect
 * builds a snapshot by requiring the system information and reading every other section as
 * optional, recording the labels of sections that fail. status requires only the power state and
 * reads the rest on a best-effort basis. execute checks each action against that snapshot before
 * anything is sent. One transport is cached in net, shared by every call until close or a
 * different configuration object replaces it, and serial numbers the JSON-RPC requests.
 */
package zalvadex.tvremote

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException

/**
 * Sony BRAVIA over IP control: JSON-RPC on /sony/<service> with the pre-shared key, and IRCC for
 * remote keys. The transport is built from the configuration a call gets and kept while the same
 * configuration comes back.
 */
class SonyTvClient : TvGateway {
    /**
     * Cached transport, matched to a configuration by object identity; null before the first call
     * and after close.
     */
    private var net: LocalTransport? = null
    /**
     * Incremented before each JSON-RPC body is built, so the first request carries id 1 and later
     * ones 2, 3 and so on.
     */
    private var serial = 0

    /**
     * Settings sections read by inspect: label, service, getter, setter and version.
     */
    private val sections = listOf(
        listOf("画面设置", "video", "getPictureQualitySettings", "setPictureQualitySettings", "1.0"),
        listOf("声音设置", "audio", "getSoundSettings", "setSoundSettings", "1.1"),
        listOf("扬声器设置", "audio", "getSpeakerSettings", "setSpeakerSettings", "1.0"),
    )

    /**
     * Synchronized on this instance, as close is, so the check, release and replacement of net
     * happen under one lock.
     */
    @Synchronized
    private fun transport(config: TvConfiguration): LocalTransport {
        // Identity, not equality: an equal configuration held in a different object still closes
        // the old transport and opens a new one.
        net?.let { if (it.config === config) return it }
        // Another configuration gets its own transport; the old one is released.
        net?.close()
        return LocalTransport(config).also { net = it }
    }

    /**
     * Builds the JSON-RPC body, posts it with the secret header and turns a non-empty error array
     * into a TvException, so callers only ever see the result array. The params default to none
     * and the version to "1.0".
     */
    private suspend fun call(config: TvConfiguration, service: String, method: String, params: List<Any?> = emptyList(), version: String = "1.0"): JsonArray {
        val body = Wire.json("method" to method, "id" to ++serial, "params" to params, "version" to version)
        val reply = Wire.obj(transport(config).request("/sony/$service", "POST", body, mapOf("X-Auth-PSK" to config.secret)))
        val error = reply.array("error")
        if (error.size() > 0) {
            // The code is read only when the first error element is a JSON number; anything else
            // gives -1, which falls to the generic message showing -1.
            val code = error[0].takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.takeIf { it.isNumber }?.asInt ?: -1
            // For example, an error array starting with 403 gives the access-refused message, 12
            // the unsupported-feature message and 40005 the screen-off message.
            throw TvException(when (code) {
                401, 403 -> "电视拒绝访问，请检查 IP 控制和预共享密钥。"
                12, 14, 15, 404, 501 -> "电视未提供此功能。"
                40005 -> "电视画面已关闭，请先开启电视。"
                3 -> "电视不接受此参数。"
                7 -> "电视当前状态不允许此操作。"
                else -> "电视返回错误 $code，操作结果未确认。"
            })
        }
        return reply.array("result")
    }

    /**
     * The first result element as an object; a missing or other-typed one gives an empty object.
     */
    private fun JsonArray.first(): JsonObject = firstOrNull()?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()

    /**
     * The first result element as a list of objects, as list-returning methods give it.
     */
    private fun JsonArray.items(): List<JsonObject> =
        (firstOrNull()?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()).filter { it.isJsonObject }.map { it.asJsonObject }

    /**
     * Wraps the key code in a SOAP X_SendIRCC envelope; TvXml.escape keeps characters such as < or
     * & in the code from breaking the XML.
     */
    private suspend fun ircc(config: TvConfiguration, code: String) {
        val body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" +
            "<u:X_SendIRCC xmlns:u=\"urn:schemas-sony-com:service:IRCC:1\"><IRCCCode>${TvXml.escape(code)}</IRCCCode>" +
            "</u:X_SendIRCC></s:Body></s:Envelope>"
        // Posted as text/xml with both the secret and the SOAPACTION header; nothing is read from
        // the reply here.
        transport(config).request("/sony/IRCC", "POST", body, mapOf(
            "X-Auth-PSK" to config.secret,
            "SOAPACTION" to "\"urn:schemas-sony-com:service:IRCC:1#X_SendIRCC\"",
        ), "text/xml; charset=utf-8")
    }

    /**
     * Only getSystemInformation and the power read inside status can fail the whole call; every
     * other section goes through optional and adds its label to unavailable when it fails.
     */
    override suspend fun inspect(config: TvConfiguration): TvSnapshot {
        // Required: it also proves the pre-shared key, so a refusal fails the connection.
        val system = call(config, "system", "getSystemInformation").first()
        // Holds the labels of failed optional sections, in the order they were called.
        val missing = mutableListOf<String>()
        // CancellationException is caught first and rethrown; otherwise it would be caught as an
        // Exception and cancelling would look like a missing section.
        suspend fun optional(label: String, service: String, method: String, params: List<Any?> = emptyList(), version: String = "1.0"): JsonArray = try {
            call(config, service, method, params, version)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // One section the TV does not give is named in unavailable instead of failing inspect.
            missing += label
            JsonArray()
        }
        // Each reported API becomes a "service/name" string, such as "audio/setAudioVolume"; if
        // getSupportedApiInfo fails, methods stays empty.
        val services = listOf("system", "audio", "avContent", "appControl", "video")
        val methods = optional("功能列表", "guide", "getSupportedApiInfo", listOf(mapOf("services" to services))).items().flatMap { service ->
            service.array("apis").filter { it.isJsonObject }.map { "${service.text("service")}/${it.asJsonObject.text("name")}" }
        }.toSet()
        // Not wrapped in optional, so a failed power read fails inspect as well.
        val status = status(config)
        // The remote-controller info gives a description first and the key list second.
        val controller = optional("遥控按键", "system", "getRemoteControllerInfo")
        // A missing or non-array second element gives no keys; entries with a blank name or value
        // are dropped.
        val keys = (controller.elementAtOrNull(1)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray())
            .filter { it.isJsonObject }.map { TvKey(it.asJsonObject.text("name"), it.asJsonObject.text("value")) }
            .filter { it.name.isNotBlank() && it.code.isNotBlank() }
        // Each application keeps its title and URI; execute later checks a launch URI against this
        // list.
        val apps = optional("应用列表", "appControl", "getApplicationList").items().map { TvApp(it.text("title"), it.text("uri")) }
        val inputs = optional("输入源", "avContent", "getCurrentExternalInputsStatus").items().map {
            // A blank label falls back to the title; the connection flag is read through flag.
            TvInput(it.text("label").ifBlank { it.text("title") }, it.text("uri"), it.flag("connection"))
        }
        // One getter call per section, with an empty target; each returned item carries that
        // section's service, setter and version so execute can write it back.
        val settings = sections.flatMap { (label, service, getter, setter, version) ->
            optional(label, service, getter, listOf(mapOf("target" to "")), version).items().map { setting(service, getter, setter, version, it) }
        }
        return TvSnapshot(
            model = system.text("model").ifBlank { "Sony BRAVIA" },
            mac = system.text("macAddr").ifBlank { config.mac },
            status = status,
            methods = methods,
            keys = keys,
            apps = apps,
            inputs = inputs,
            settings = settings,
            unavailable = missing,
        )
    }

    /**
     * Turns one returned setting item into a TvSetting, keeping the value list and the numeric
     * range from its candidates.
     */
    private fun setting(service: String, getter: String, setter: String, version: String, item: JsonObject): TvSetting {
        val candidates = item.array("candidate").filter { it.isJsonObject }.map { it.asJsonObject }
        // A candidate either names a value or gives a numeric range with its step.
        val range = candidates.firstOrNull { it.has("min") && it.has("max") }
        return TvSetting(
            service, getter, setter, version,
            target = item.text("target"),
            value = item.text("currentValue"),
            available = item.flag("isAvailable", true),
            choices = candidates.filter { it.has("value") && it.flag("isAvailable", true) }.map { it.text("value") },
            min = range?.num("min"),
            max = range?.num("max"),
            step = range?.num("step", 1) ?: 1,
        )
    }

    /**
     * Only the power status is required; volume, input, picture mode and WoL are each read on
     * their own, so one refusal leaves just that field empty.
     */
    override suspend fun status(config: TvConfiguration): TvStatus {
        val power = call(config, "system", "getPowerStatus").first().text("status")
        // Returns null on any error except cancellation, which is rethrown as in inspect.
        suspend fun <T> read(block: suspend () -> T): T? = try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A TV in standby or showing an app answers these with an error: they stay unread.
            null
        }
        // Prefers the "speaker" target and otherwise takes the first entry; maxVolume defaults to
        // 100 when it is absent.
        val volume = read {
            val targets = call(config, "audio", "getVolumeInformation").items()
            (targets.firstOrNull { it.text("target") == "speaker" } ?: targets.firstOrNull())?.let {
                TvVolume(it.num("volume"), it.num("minVolume"), it.num("maxVolume", 100), it.flag("mute"))
            }
        }
        val input = read { call(config, "avContent", "getPlayingContentInfo").first().text("uri") }
        val pictureMode = read {
            call(config, "video", "getPictureQualitySettings", listOf(mapOf("target" to "pictureMode"))).items()
                .firstOrNull { it.text("target") == "pictureMode" }?.text("currentValue")
        }
        // Null unless enabled is a JSON primitive, so a missing field leaves WoL unknown.
        val wol = read { call(config, "system", "getWolMode").first().get("enabled")?.takeIf { it.isJsonPrimitive }?.asBoolean }
        // Any other power value, including an empty one, is reported as "unknown".
        return TvStatus(
            power = if (power == "active" || power == "standby") power else "unknown",
            volume = volume,
            input = input ?: "",
            pictureMode = pictureMode ?: "",
            wol = wol,
        )
    }

    /**
     * Checks each action against the snapshot (API list, read volume range, known keys, apps,
     * inputs and settings) and throws TvException before any request when the check fails.
     */
    override suspend fun execute(config: TvConfiguration, snapshot: TvSnapshot, action: TvAction) {
        // Gate for every JSON-RPC action; IRCC keys do not pass through it.
        suspend fun send(service: String, method: String, params: List<Any?> = emptyList(), version: String = "1.0") {
            // Only what the TV reported in its API list is sent.
            if (!snapshot.supports(service, method)) throw TvException("电视未提供此功能。")
            call(config, service, method, params, version)
        }
        when (action) {
            is TvAction.Power -> send("system", "setPowerStatus", listOf(mapOf("status" to action.on)))
            is TvAction.Mute -> send("audio", "setAudioMute", listOf(mapOf("status" to action.muted)))
            is TvAction.Volume -> {
                // Volume can only be set after a snapshot that read it; the bounds are inclusive,
                // so with 0–100 a value of 100 is sent and 101 is refused.
                val current = snapshot.status.volume ?: throw TvException("请先读取音量")
                if (action.value !in current.min..current.max) throw TvException("音量需在 ${current.min}–${current.max} 之间")
                // The volume is sent as a string and always aimed at the speaker target.
                send("audio", "setAudioVolume", listOf(mapOf("target" to "speaker", "volume" to action.value.toString())))
            }
            is TvAction.Key -> ircc(config, snapshot.keys.firstOrNull { it.name == action.name }?.code ?: throw TvException("无此按键"))
            is TvAction.Text -> {
                // Blank text is refused, and so is text longer than 4096 characters; exactly 4096
                // is accepted.
                if (action.text.isBlank() || action.text.length > 4096) throw TvException("请输入 1–4096 个字符")
                send("appControl", "setTextForm", listOf(action.text))
            }
            is TvAction.Launch -> if (snapshot.apps.any { it.uri == action.uri }) send("appControl", "setActiveApp", listOf(mapOf("uri" to action.uri)))
                else throw TvException("请刷新应用列表")
            is TvAction.Input -> if (snapshot.inputs.any { it.uri == action.uri }) send("avContent", "setPlayContent", listOf(mapOf("uri" to action.uri)))
                else throw TvException("请刷新输入源")
            is TvAction.Picture -> send("system", "setPowerSavingMode", listOf(mapOf("mode" to if (action.off) "pictureOff" else "off")))
            is TvAction.Setting -> {
                // The setting must come from the current snapshot, and its accepts check runs
                // before the value is wrapped in the settings list with the section's version.
                val setting = snapshot.settings.firstOrNull { it.id == action.id } ?: throw TvException("请刷新电视设置")
                if (!setting.accepts(action.value)) throw TvException("${setting.title}不接受此值")
                send(setting.service, setting.setter, listOf(mapOf("settings" to listOf(mapOf("target" to setting.target, "value" to action.value)))), setting.version)
            }
            is TvAction.Wol -> send("system", "setWolMode", listOf(mapOf("enabled" to action.enabled)))
            is TvAction.PowerSaving -> send("system", "setPowerSavingMode", listOf(mapOf("mode" to action.mode)))
            // These two actions take no parameters and are matched as objects.
            TvAction.TerminateApps -> send("appControl", "terminateApps")
            TvAction.Reboot -> send("system", "requestReboot")
            else -> throw TvException("此协议未提供该功能")
        }
    }

    /**
     * Shares the lock with transport; clearing net makes the next call open a new transport.
     */
    @Synchronized
    override fun close() {
        net?.close()
        net = null
    }
}
