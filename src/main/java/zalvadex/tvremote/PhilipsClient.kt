/*
 * Drives a Philips TV over its jointSPACE HTTP API: every request goes through the transport to
 * "/<version>/<path>", so the version field chosen at construction, during pairing or during
 * inspect decides which API paths are hit. On TLS connections pairing must run first: beginPairing
 * keeps the TV's reply, and finishPairing signs that reply's timestamp plus the four-digit pin to
 * obtain the secret. Then inspect probes the system, inputs and apps into a snapshot, which
 * execute checks commands against.
 */
package zalvadex.tvremote

import com.google.gson.JsonObject
import java.util.Base64
import java.util.concurrent.CancellationException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class PhilipsClient(private val net: LocalTransport) : TvGateway {
    private var pairing: JsonObject? = null
    /**
     * Starts from an explicit "jointspaceVersion" entry if it parses as an integer, otherwise 6
     * for TLS and 1 for plain connections; inspect later replaces it with the version the TV
     * reports.
     */
    private var version =
        net.config.extra["jointspaceVersion"]?.toIntOrNull()
            ?: if (net.config.tls) 6 else 1
    /**
     * Maps the app's key names to the TV's key codes; the digit range adds Num0..Num9 mapped to
     * Digit0..Digit9, and execute rejects any name not listed.
     */
    private val keys = mapOf(
        "Up" to "CursorUp", "Down" to "CursorDown", "Left" to "CursorLeft", "Right" to "CursorRight",
        "Confirm" to "Confirm", "Home" to "Home", "Return" to "Back", "Exit" to "Exit", "Options" to "Options",
        "VolumeUp" to "VolumeUp", "VolumeDown" to "VolumeDown", "Mute" to "Mute",
        "ChannelUp" to "ChannelStepUp", "ChannelDown" to "ChannelStepDown", "Play" to "Play", "Pause" to "Pause",
        "Stop" to "Stop", "Forward" to "FastForward", "Rewind" to "Rewind", "Input" to "Source",
        "TvPower" to "Standby", "Red" to "RedColour", "Green" to "GreenColour", "Yellow" to "YellowColour",
        "Blue" to "BlueColour"
    ) + (0..9).associate { "Num$it" to "Digit$it" }

    private fun device() = mapOf("device_name" to "ZalvaDex", "device_os" to "Android", "type" to "native",
        "id" to net.config.id, "app_id" to "zalvadex.tvremote", "app_name" to "纯遥控")
    private suspend fun get(path: String) = Wire.obj(net.request("/$version/$path"))
    /**
     * A blank reply body becomes an empty JsonObject, so callers reading error_id see a missing
     * value rather than a parse failure.
     */
    private suspend fun post(path: String, body: Any?) = net.request("/$version/$path", "POST", Wire.gson.toJson(body)).let {
        if (it.isBlank()) JsonObject() else Wire.obj(it)
    }

    override suspend fun beginPairing(config: TvConfiguration): Boolean {
        // Returns false for non-TLS connections, so no pairing is attempted there; on TLS the
        // version is forced to 6 before the request is sent.
        if (!config.tls) return false
        version = 6
        val r = post("pair/request", mapOf("access" to mapOf("scope" to listOf("read", "write", "control")),
            "device" to device()))
        if (r.text("error_id") != "SUCCESS") throw TvException("电视拒绝开始配对，请先打开电视")
        if (r.text("auth_key").isBlank() || !r.has("timestamp")) throw TvException("电视配对响应不完整")
        // The whole reply is kept, because finishPairing needs both auth_key and timestamp from
        // it.
        pairing = r
        return true
    }

    override suspend fun finishPairing(config: TvConfiguration, pin: String) {
        val pending = pairing ?: throw TvException("请先开始配对")
        if (!pin.matches(Regex("[0-9]{4}"))) throw TvException("请输入电视上的四位码")
        val old = config.secret
        // The secret is replaced before the grant request and restored in the catch on any
        // exception, cancellation included, so a failed grant leaves the previous secret in place.
        config.secret = pending.text("auth_key")
        try {
            val timestamp = pending.get("timestamp").asString
            // The timestamp is sent back as the original JSON element, while the signature is
            // computed over its string form.
            val r = post("pair/grant", mapOf("device" to device(), "auth" to mapOf("auth_appId" to "1",
                "auth_timestamp" to pending.get("timestamp"), "auth_signature" to signature(timestamp, pin),
                "pin" to pin)))
            if (r.text("error_id") != "SUCCESS") throw TvException("电视配对未通过，请核对配对码")
            net.trust.approve()
            pairing = null
        } catch (error: Exception) {
            config.secret = old
            throw error
        }
    }

    override suspend fun inspect(config: TvConfiguration): TvSnapshot {
        if (config.tls && config.secret.isEmpty()) throw TvException("请先点击配对，输入电视显示的码")
        val system = get("system")
        // Major defaults to the current version when absent; only 1, 5 and 6 are accepted.
        val remoteVersion = system.child("api_version").num("Major", version)
        if (remoteVersion !in listOf(1, 5, 6)) throw TvException("此电视 jointSPACE 版本暂不兼容")
        version = remoteVersion
        net.trust.approve()
        val warnings = mutableListOf<String>()
        val inputs = mutableListOf<TvInput>()
        val apps = mutableListOf<TvApp>()
        // A failure reading sources is recorded in unavailable instead of failing the whole
        // inspect, but cancellation is rethrown so coroutine cancellation still propagates.
        try {
            val sources = get("sources")
            for ((key, value) in sources.entrySet()) {
                if (value.isJsonObject) inputs += TvInput(value.asJsonObject.text("name", key), key, true)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            warnings += "输入源列表"
        }
        if (version >= 6) {
            try {
                val applications = get("applications")
                for (element in applications.array("applications")) {
                    val item = element.asJsonObject
                    val label = item.text("label")
                    // Entries without an intent are skipped; the intent is kept as JSON text and
                    // parsed back into an object when the Launch action posts it.
                    val intent = item.get("intent")?.toString() ?: continue
                    apps += TvApp(label, intent)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                warnings += "应用列表"
            }
        }
        return TvSnapshot(
            model = system.text("name").ifBlank { system.text("model", "Philips jointSPACE") },
            mac = config.mac,
            status = status(config),
            methods = setOf("audio/setAudioVolume", "audio/setAudioMute", "appControl/setActiveApp", "avContent/setPlayContent"),
            keys = keys.map { TvKey(it.key, it.value) },
            apps = apps,
            inputs = inputs,
            unavailable = warnings
        )
    }

    override suspend fun status(config: TvConfiguration): TvStatus {
        val volume = get("audio/volume")
        return TvStatus(volume = TvVolume(
            value = volume.num("current"),
            min = volume.num("min"),
            max = volume.num("max", 60),
            muted = volume.flag("muted")
        ))
    }

    override suspend fun execute(config: TvConfiguration, snapshot: TvSnapshot, action: TvAction) {
        when (action) {
            is TvAction.Key -> post("input/key", mapOf("key" to (keys[action.name] ?: throw TvException("无此按键"))))
            is TvAction.Volume -> {
                val current = snapshot.status.volume ?: throw TvException("请先读取音量")
                // The value must lie inside the range from the last snapshot; otherwise require
                // throws IllegalArgumentException rather than TvException.
                require(action.value in current.min..current.max)
                // The current muted flag is sent along, so changing the volume keeps the mute
                // state from the snapshot.
                post("audio/volume", mapOf("current" to action.value, "muted" to current.muted))
            }
            is TvAction.Mute -> post("audio/volume", mapOf("muted" to action.muted))
            is TvAction.Input -> {
                // The target must appear in the snapshot, so the inputs must be refreshed before
                // switching.
                if (snapshot.inputs.none { it.uri == action.uri }) throw TvException("请刷新输入源")
                post("sources/current", mapOf("id" to action.uri))
            }
            is TvAction.Launch -> {
                if (snapshot.apps.none { it.uri == action.uri }) throw TvException("请刷新应用列表")
                post("activities/launch", mapOf("intent" to Wire.obj(action.uri)))
            }
            else -> throw TvException("此机型请使用遥控按键操作")
        }
    }

    override fun close() {
        net.close()
    }

    companion object {
        private const val SHARED = "ZmVay1EQVFOaZhwQ4Kv81ypLAZNczV9sG4KkseXWn1NEk6cXmPKO/MCa9sryslvLCFMnNe4Z4CPXzToowvhHvA=="

        // HMAC-SHA1 over timestamp + pin with the shared key; the hex digest text, Base64-encoded
        fun signature(timestamp: String, pin: String): String =
            Mac.getInstance("HmacSHA1").run {
                // The Base64 constant is decoded into the raw HMAC key.
                init(SecretKeySpec(Base64.getDecoder().decode(SHARED), "HmacSHA1"))
                // Each digest byte becomes two lowercase hex digits, so a 20-byte SHA-1 result
                // gives 40 characters; e.g. byte 0x0A becomes "0a". Base64 of those 40 ASCII bytes
                // is 56 characters.
                val digest = doFinal((timestamp + pin).toByteArray()).joinToString("") { "%02x".format(it) }
                Base64.getEncoder().encodeToString(digest.toByteArray())
            }
    }
}
