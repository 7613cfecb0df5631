/*
 * Controls an LG webOS TV by sending ssap request URIs as JSON over a websocket. connect opens the
 * main socket once, sends the registration message with the stored client key, and saves the key
 * the TV returns. Every public operation calls connect first, then sends requests through call,
 * which matches each reply to its request by id. Button presses use a second pointer socket, whose
 * path is requested from the TV on the first key press. close shuts the pointer socket, the main
 * socket and the transport.
 */
package zalvadex.tvremote

import com.google.gson.JsonObject
import java.util.concurrent.CancellationException

class LgClient(
    private val net: LocalTransport,
    private val registration: String,
) : TvGateway {
    /**
     * Maps the app's key names to the button names written to the pointer socket; the digit
     * entries map "Num7" to "7". inspect also lists this map as the TV's key set.
     */
    private val keys = mapOf(
        "Up" to "UP", "Down" to "DOWN", "Left" to "LEFT", "Right" to "RIGHT", "Confirm" to "ENTER",
        "Home" to "HOME", "Return" to "BACK", "Exit" to "EXIT", "Options" to "MENU",
        "VolumeUp" to "VOLUMEUP", "VolumeDown" to "VOLUMEDOWN", "Mute" to "MUTE",
        "ChannelUp" to "CHANNELUP", "ChannelDown" to "CHANNELDOWN",
        "Play" to "PLAY", "Pause" to "PAUSE", "Stop" to "STOP", "Forward" to "FASTFORWARD", "Rewind" to "REWIND",
        "Red" to "RED", "Green" to "GREEN", "Yellow" to "YELLOW", "Blue" to "BLUE",
    ) + (0..9).associate { "Num$it" to it.toString() }
    private var ws: TvSocket? = null
    private var pointer: TvSocket? = null
    /**
     * Incremented once per request so each request id is unique on this client.
     */
    private var serial = 0

    override suspend fun beginPairing(config: TvConfiguration) = super.beginPairing(config)

    override suspend fun finishPairing(config: TvConfiguration, pin: String) = super.finishPairing(config, pin)

    private suspend fun connect(config: TvConfiguration) {
        if (ws != null) return
        val socket = TvSocket(net)
        // ws is set before the handshake, so a second connect returns at once; the catch clears it
        // when registration fails, so the next call tries again.
        ws = socket
        try {
            socket.open("${if (config.tls) "wss" else "ws"}://${config.address}:${config.port}")
            val register = Wire.obj(registration)
            register.child("payload").addProperty("client-key", config.secret)
            socket.send(register.toString())
            // The deadline is 45 seconds in nanoseconds. Each receive waits only for the time
            // left, converted to milliseconds and clamped to at least 1, so a read made after
            // 44.9995 s still waits 1 ms.
            val deadline = System.nanoTime() + 45_000_000_000
            // At most 12 messages are read; a message of any other type is skipped, and if neither
            // "registered" nor "error" arrives, the timeout is thrown.
            repeat(12) {
                val remaining = (deadline - System.nanoTime()) / 1_000_000
                val message = Wire.obj(socket.receive(remaining.coerceAtLeast(1)))
                when (message.text("type")) {
                    "registered" -> {
                        val key = message.child("payload").text("client-key")
                        if (key.isBlank()) throw TvException("电视没有返回配对凭证")
                        config.secret = key
                        net.trust.approve()
                        return
                    }
                    "error" -> throw TvException("电视拒绝遥控授权，请在电视允许 ZalvaDex")
                }
            }
            throw TvException("等待电视配对超时")
        } catch (failure: Exception) {
            socket.close()
            ws = null
            throw failure
        }
    }

    private suspend fun call(uri: String, payload: Any = emptyMap<String, Any>()): JsonObject {
        // The id is built before the connection check, so serial advances even when the call then
        // fails.
        val id = "zalvadex-${++serial}"
        val socket = ws ?: throw TvException("请先连接电视")
        socket.send(Wire.json("id" to id, "type" to "request", "uri" to "ssap://$uri", "payload" to payload))
        // Reads up to 40 messages and drops those whose id differs, such as late replies to
        // earlier requests.
        repeat(40) {
            val message = Wire.obj(socket.receive())
            if (message.text("id") != id) return@repeat
            val response = message.child("payload")
            // A reply of type error, or a payload whose returnValue is present and false, is a
            // failure; a payload without returnValue is accepted.
            if (message.text("type") == "error" || (response.has("returnValue") && !response.flag("returnValue"))) {
                throw TvException("电视未提供或拒绝此功能")
            }
            return response
        }
        throw TvException("电视响应编号不匹配")
    }

    override suspend fun inspect(config: TvConfiguration): TvSnapshot {
        connect(config)
        val issues = mutableListOf<String>()
        // A failed query records its label and yields an empty object, so one unsupported feature
        // does not abort the snapshot; cancellation is rethrown so that coroutine cancellation
        // still propagates.
        suspend fun optional(label: String, uri: String): JsonObject = try {
            call(uri)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            issues += label
            JsonObject()
        }
        val system = optional("型号", "system/getSystemInfo")
        val apps = optional("应用列表", "com.webos.applicationManager/listLaunchPoints").array("launchPoints").map {
            val item = it.asJsonObject
            TvApp(item.text("title"), item.text("id"))
        }
        val inputs = optional("输入源", "tv/getExternalInputList").array("devices").map {
            val item = it.asJsonObject
            TvInput(item.text("label"), item.text("id"), item.flag("connected"))
        }
        return TvSnapshot(
            system.text("modelName", "LG webOS"),
            config.mac,
            status(config),
            setOf("audio/setAudioVolume", "audio/setAudioMute", "system/setPowerStatus", "appControl/setTextForm", "appControl/setActiveApp", "avContent/setPlayContent"),
            keys.map { TvKey(it.key, it.value) },
            apps,
            inputs,
            unavailable = issues,
        )
    }

    /**
     * Volume may sit under volumeStatus or at the payload's top level; the range is reported as 0
     * to 100.
     */
    override suspend fun status(config: TvConfiguration): TvStatus {
        connect(config)
        val payload = call("audio/getVolume")
        val volume = if (payload.has("volumeStatus")) payload.child("volumeStatus") else payload
        return TvStatus(volume = TvVolume(volume.num("volume"), 0, 100, volume.flag("muted")))
    }

    override suspend fun execute(config: TvConfiguration, snapshot: TvSnapshot, action: TvAction) {
        connect(config)
        when (action) {
            is TvAction.Key -> {
                val name = keys[action.name] ?: throw TvException("没有此按键")
                // The pointer socket is opened on the first key press and reused for later ones.
                if (pointer == null) {
                    val socketPath = call("com.webos.service.networkinput/getPointerInputSocket").text("socketPath")
                    pointer = TvSocket(net).also { it.open(socketPath) }
                }
                checkNotNull(pointer).send("type:button\nname:$name\n\n")
            }
            is TvAction.Volume -> {
                if (action.value !in 0..100) throw TvException("音量需在 0–100 之间")
                call("audio/setVolume", mapOf("volume" to action.value))
            }
            is TvAction.Mute -> call("audio/setMute", mapOf("mute" to action.muted))
            is TvAction.Power -> {
                // Only power-off is sent; a power-on request is refused here.
                if (action.on) throw TvException("待机开机请使用网络唤醒")
                call("system/turnOff")
            }
            is TvAction.Text -> {
                if (action.text.isBlank() || action.text.length > 4096) throw TvException("请输入 1–4096 个字符")
                call("com.webos.service.ime/insertText", mapOf("text" to action.text, "replace" to 0))
            }
            is TvAction.Input -> if (snapshot.inputs.any { it.uri == action.uri }) call("tv/switchInput", mapOf("inputId" to action.uri)) else throw TvException("请刷新输入源")
            is TvAction.Launch -> if (snapshot.apps.any { it.uri == action.uri }) call("system.launcher/launch", mapOf("id" to action.uri)) else throw TvException("请刷新应用列表")
            else -> throw TvException("此接口未提供该功能")
        }
    }

    override fun close() {
        pointer?.close()
        ws?.close()
        net.close()
    }
}
