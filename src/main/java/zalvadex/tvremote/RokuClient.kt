/*
 * Drives a Roku device over its local HTTP interface through the supplied transport. inspect reads
 * device info and the app list to build a snapshot of keys, capabilities, apps and inputs. It adds
 * volume, channel and power support only when the device reports is-tv as true. execute then
 * checks each action against the snapshot it is given and sends keypress or launch requests.
 */
package zalvadex.tvremote

import java.net.URLEncoder
import org.w3c.dom.Element

/** TvGateway implementation for Roku players and Roku TVs. */
class RokuClient(private val net: LocalTransport) : TvGateway {
    private var snapshot = TvSnapshot()
    /**
     * Maps gateway key names to Roku key codes; both "Exit" and "Home" send Home.
     */
    private val keys = mapOf(
        "Up" to "Up", "Down" to "Down", "Left" to "Left", "Right" to "Right",
        "Confirm" to "Select", "Home" to "Home", "Return" to "Back", "Options" to "Info",
        "Play" to "Play", "Rewind" to "Rev", "Forward" to "Fwd", "Backspace" to "Backspace",
        "Search" to "Search", "Exit" to "Home"
    )

    override suspend fun inspect(config: TvConfiguration): TvSnapshot {
        val info = net.request("/query/device-info")
        val tv = TvXml.value(info, "is-tv") == "true"
        // Copies the map so that adding TV-only keys never changes the shared field.
        val keySet = keys.toMutableMap()
        if (tv) keySet += mapOf("VolumeUp" to "VolumeUp", "VolumeDown" to "VolumeDown",
            "Mute" to "VolumeMute", "ChannelUp" to "ChannelUp", "ChannelDown" to "ChannelDown")
        val applications = net.request("/query/apps")
        val catalog = TvXml.parse(applications).getElementsByTagName("app")
        // Each app element gives a title from its text and a uri from its id attribute.
        val installed = (0 until catalog.length).map { index ->
            val element = catalog.item(index) as Element
            TvApp(element.textContent, element.getAttribute("id"))
        }
        val capabilities = mutableSetOf("appControl/setTextForm", "appControl/setActiveApp")
        if (tv) capabilities += "system/setPowerStatus"
        val name = TvXml.value(info, "model-name").ifBlank { "Roku" }
        // Apps whose id starts with "tvinput." are listed as inputs instead of apps
        snapshot = TvSnapshot(name, config.mac, status(config), capabilities, keySet.map { TvKey(it.key, it.value) },
            installed.filterNot { it.uri.startsWith("tvinput.") }, installed.filter { it.uri.startsWith("tvinput.") }
                .map { TvInput(it.title, it.uri, true) })
        // The result is stored in the field, but execute uses its snapshot argument instead.
        return snapshot
    }

    override suspend fun status(config: TvConfiguration): TvStatus {
        val power = TvXml.value(net.request("/query/device-info"), "power-mode")
        return TvStatus(when {
            power == "PowerOn" -> "active"
            // Any mode beginning with PowerOff counts as standby, and a blank or unrecognised
            // value gives unknown.
            power.startsWith("PowerOff") -> "standby"
            else -> "unknown"
        })
    }

    override suspend fun execute(config: TvConfiguration, snapshot: TvSnapshot, action: TvAction) {
        // Text is sent as one Lit_ keypress. It is percent-encoded with "+" turned into %20, so "a
        // b" becomes Lit_a%20b.
        when (action) {
            is TvAction.Key -> key(snapshot.keys.firstOrNull { it.name == action.name }?.code
                ?: throw TvException("此设备不支持该按键"))
            is TvAction.Power -> {
                // inspect lists this capability only for TVs.
                if (!snapshot.supports("system", "setPowerStatus")) throw TvException("此 Roku 播放器不提供电视电源控制")
                key(if (action.on) "PowerOn" else "PowerOff")
            }
            is TvAction.Text -> if (action.text.isBlank() || action.text.length > 4096) throw TvException("请输入 1–4096 个字符")
                else key("Lit_" + URLEncoder.encode(action.text, "UTF-8").replace("+", "%20"))
            is TvAction.Launch -> if (snapshot.apps.any { it.uri == action.uri })
                // Apps and inputs both use the launch endpoint. The id must be in the snapshot, so
                // a stale snapshot asks for a refresh.
                net.request("/launch/" + URLEncoder.encode(action.uri, "UTF-8").replace("+", "%20"), "POST")
            else throw TvException("请刷新应用列表")
            is TvAction.Input -> if (snapshot.inputs.any { it.uri == action.uri })
                net.request("/launch/" + URLEncoder.encode(action.uri, "UTF-8").replace("+", "%20"), "POST")
            else throw TvException("请刷新输入源")
            else -> throw TvException("此协议未提供该功能")
        }
    }

    override fun close() {
        net.close()
    }

    /**
     * Every key, power and text action ends up here as a POST.
     */
    private suspend fun key(code: String) {
        net.request("/keypress/$code", "POST")
    }
}
