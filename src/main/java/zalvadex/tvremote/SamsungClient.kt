/*
 * Drives a TV over a WebSocket remote-control channel. Each public call first runs connect, which
 * opens the socket once and keeps it in ws until a failure or close clears it. connect waits for
 * the TV's pairing answer and writes any issued token back into the configuration's secret, so
 * later connections send it. execute turns a key name or text into a payload sent over ws, while
 * inspect adds a device name fetched through net and the fixed key table.
 */
package zalvadex.tvremote

import com.google.gson.JsonObject
import java.net.URLEncoder
import java.util.Base64

/** Samsung Tizen remote-control client over a local WebSocket. */
class SamsungClient(private val net: LocalTransport) : TvGateway {
    /**
     * Null means not connected; connect checks it first, so repeated calls reuse one socket.
     */
    private var ws: TvSocket? = null

    private suspend fun connect(c: TvConfiguration) {
        if (ws != null) return
        val socket = TvSocket(net)
        // ws is set before opening; the catch clears it on any failure so the next call starts
        // over.
        ws = socket
        val appName = Base64.getEncoder().encodeToString("ZalvaDex 纯遥控".toByteArray())
        // A blank secret omits the token parameter; otherwise it is URL-encoded.
        val tokenPart = if (c.secret.isBlank()) "" else "&token=" + URLEncoder.encode(c.secret, "UTF-8")
        val scheme = if (c.tls) "wss" else "ws"
        try {
            socket.open("$scheme://${c.address}:${c.port}/api/v2/channels/samsung.remote.control?name=$appName$tokenPart")
            // One 45-second budget covers all frames together, not each receive.
            val deadline = System.nanoTime() + 45_000_000_000L
            // Wait for the TV's answer, ignoring unrelated events, for at most 20 frames.
            repeat(20) {
                val remaining = deadline - System.nanoTime()
                // Remaining nanoseconds become milliseconds floored at 1, so an expired deadline
                // yields a 1 ms wait rather than zero or negative.
                val frame = Wire.obj(socket.receive((remaining / 1_000_000).coerceAtLeast(1)))
                when (frame.text("event")) {
                    "ms.channel.connect" -> {
                        val token = frame.child("data").text("token")
                        // Only a non-blank token replaces the stored secret.
                        if (token.isNotBlank()) c.secret = token
                        net.trust.approve()
                        return
                    }
                    "ms.channel.unauthorized", "ms.channel.timeOut" ->
                        throw TvException("请在电视上允许 ZalvaDex；如曾拒绝，请从电视设备列表删除旧授权后重试")
                }
            }
            // Reached when 20 frames pass without a connect or refusal event.
            throw TvException("电视尚未确认遥控授权")
        } catch (e: Exception) {
            socket.close()
            ws = null
            throw e
        }
    }

    override suspend fun inspect(config: TvConfiguration): TvSnapshot {
        connect(config)
        // A TvException here falls back to an empty object, so the name becomes "Samsung Tizen".
        val info = try {
            Wire.obj(net.request("/api/v2/"))
        } catch (e: TvException) {
            JsonObject()
        }
        return TvSnapshot(
            info.child("device").text("name", "Samsung Tizen"),
            config.mac,
            TvStatus(),
            setOf("appControl/setTextForm"),
            keys.map { TvKey(it.key, it.value) },
        )
    }

    override suspend fun status(config: TvConfiguration): TvStatus {
        connect(config)
        // Nothing is queried; an empty status is returned once the channel is up.
        return TvStatus()
    }

    override suspend fun execute(config: TvConfiguration, snapshot: TvSnapshot, action: TvAction) {
        connect(config)
        val payload = when (action) {
            is TvAction.Key -> {
                val key = keys[action.name] ?: throw TvException("没有此按键")
                mapOf("Cmd" to "Click", "DataOfCmd" to key, "Option" to "false", "TypeOfRemote" to "SendRemoteKey")
            }
            is TvAction.Text -> {
                // length counts UTF-16 code units, so the 4096 limit applies to those, not to
                // visible characters.
                if (action.text.isBlank() || action.text.length > 4096) throw TvException("请输入 1–4096 个字符")
                val encoded = Base64.getEncoder().encodeToString(action.text.toByteArray())
                mapOf("Cmd" to encoded, "DataOfCmd" to "base64", "TypeOfRemote" to "SendInputString")
            }
            else -> throw TvException("使用遥控按键控制此电视；网络开机请使用唤醒功能")
        }
        // ws is non-null here because connect returned without throwing.
        ws!!.send(Wire.json("method" to "ms.remote.control", "params" to payload))
    }

    override fun close() {
        ws?.close()
        ws = null
        net.close()
    }

    /**
     * Holds 25 named keys plus Num0 to Num9, 35 entries; for example, Num5 maps to KEY_5.
     */
    private val keys = mapOf(
        "Up" to "KEY_UP", "Down" to "KEY_DOWN", "Left" to "KEY_LEFT", "Right" to "KEY_RIGHT",
        "Confirm" to "KEY_ENTER", "Home" to "KEY_HOME", "Return" to "KEY_RETURN", "Exit" to "KEY_EXIT",
        "Options" to "KEY_TOOLS", "VolumeUp" to "KEY_VOLUP", "VolumeDown" to "KEY_VOLDOWN", "Mute" to "KEY_MUTE",
        "ChannelUp" to "KEY_CHUP", "ChannelDown" to "KEY_CHDOWN", "Play" to "KEY_PLAY", "Pause" to "KEY_PAUSE",
        "Stop" to "KEY_STOP", "Forward" to "KEY_FF", "Rewind" to "KEY_REWIND", "Input" to "KEY_SOURCE",
        "TvPower" to "KEY_POWER", "Red" to "KEY_RED", "Green" to "KEY_GREEN", "Yellow" to "KEY_YELLOW",
        "Blue" to "KEY_BLUE",
    ) + (0..9).associate { "Num$it" to "KEY_$it" }
}
