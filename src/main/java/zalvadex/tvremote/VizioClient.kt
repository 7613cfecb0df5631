/*
 * Controls a SmartCast TV over LocalTransport. Every request goes through call, which uses GET or
 * PUT depending on whether a body is given, adds the stored secret as an AUTH header once one
 * exists, and throws unless STATUS.RESULT is SUCCESS. Pairing must run in order: beginPairing
 * keeps the challenge, then finishPairing sends it with the PIN and stores the returned secret on
 * the config. inspect and execute rely on that secret.
 */
package zalvadex.tvremote

import com.google.gson.JsonObject

class VizioClient(private val net: LocalTransport) : TvGateway {
    /**
     * Holds the item from /pairing/start. It is null until beginPairing runs and is cleared after
     * a successful finishPairing, which refuses to run without it.
     */
    private var challenge: JsonObject? = null
    // Key name to SmartCast (codeset, code)
    private val keys = mapOf(
        "Up" to (3 to 8), "Down" to (3 to 0), "Left" to (3 to 1), "Right" to (3 to 7),
        "Confirm" to (3 to 2), "Home" to (4 to 15), "Return" to (4 to 0), "Options" to (4 to 8),
        "VolumeUp" to (5 to 1), "VolumeDown" to (5 to 0), "Mute" to (5 to 4),
        "ChannelUp" to (8 to 1), "ChannelDown" to (8 to 0),
        "Play" to (2 to 3), "Pause" to (2 to 2), "Forward" to (2 to 0), "Rewind" to (2 to 1),
        "Input" to (7 to 1), "Exit" to (9 to 0), "TvPower" to (11 to 2)
    )

    private suspend fun call(path: String, body: Any? = null): JsonObject {
        val text = net.request(path, if (body == null) "GET" else "PUT", body?.let { Wire.gson.toJson(it) },
            if (net.config.secret.isBlank()) emptyMap() else mapOf("AUTH" to net.config.secret))
        val result = Wire.obj(text)
        // A reply that parses but lacks SUCCESS still throws, so callers use the result without
        // checking status.
        if (result.child("STATUS").text("RESULT") != "SUCCESS") throw TvException("SmartCast 拒绝请求，请检查配对或当前电视功能")
        return result
    }

    override suspend fun beginPairing(config: TvConfiguration): Boolean {
        challenge = call("/pairing/start", mapOf("DEVICE_ID" to config.id, "DEVICE_NAME" to "ZalvaDex")).child("ITEM")
        return true
    }

    override suspend fun finishPairing(config: TvConfiguration, pin: String) {
        val item = challenge ?: throw TvException("请先开始配对")
        if (!pin.matches(Regex("[0-9]{4}"))) throw TvException("请输入电视上的四位配对码")
        // The token arrives as text but is sent as a number, and toLong throws on non-numeric
        // text.
        val result = call("/pairing/pair", mapOf("DEVICE_ID" to config.id, "CHALLENGE_TYPE" to item.num("CHALLENGE_TYPE"),
            "PAIRING_REQ_TOKEN" to item.text("PAIRING_REQ_TOKEN").toLong(), "RESPONSE_VALUE" to pin))
        val secret = result.child("ITEM").text("AUTH_TOKEN")
        if (secret.isBlank()) throw TvException("电视未返回授权凭证")
        config.secret = secret
        net.trust.approve()
        challenge = null
    }

    override suspend fun inspect(config: TvConfiguration): TvSnapshot {
        if (config.secret.isBlank()) throw TvException("请先点击配对并输入电视上的码")
        val status = status(config)
        net.trust.approve()
        return TvSnapshot("VIZIO SmartCast", config.mac, status, setOf("system/setPowerStatus"), keys.map { TvKey(it.key, "${it.value.first}:${it.value.second}") })
    }

    override suspend fun status(config: TvConfiguration): TvStatus {
        // A missing ITEMS entry or VALUE falls back to -1, which maps to unknown. For example,
        // VALUE 1 gives active.
        val value = call("/state/device/power_mode").array("ITEMS").firstOrNull()?.asJsonObject?.num("VALUE", -1)
        return TvStatus(when (value) { 1 -> "active"; 0 -> "standby"; else -> "unknown" })
    }

    override suspend fun execute(config: TvConfiguration, snapshot: TvSnapshot, action: TvAction) {
        val code = when (action) {
            is TvAction.Key -> keys[action.name] ?: throw TvException("无此按键")
            is TvAction.Power -> (11 to if (action.on) 1 else 0)
            else -> throw TvException("此接口未提供该功能")
        }
        call("/key_command/", mapOf("KEYLIST" to listOf(mapOf("CODESET" to code.first, "CODE" to code.second, "ACTION" to "KEYPRESS"))))
    }

    override fun close() = net.close()
}
