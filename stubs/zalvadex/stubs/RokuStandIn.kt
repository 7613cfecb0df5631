/*
 * Replaces a Roku TV: the External Control Protocol (ECP) over plain http that RokuClient calls,
 * on 127.0.0.1 at an ephemeral port. Keeps its own power, text, last key and active app, so a
 * keypress or launch shows in the next read, and prints every request it receives.
 */
package zalvadex.stubs

import java.io.Closeable
import java.net.URLDecoder
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class RokuStandIn(private val model: String = "Roku Stand-in TV") : Closeable {
    private val apps = linkedMapOf("12" to "Netflix", "837" to "YouTube", "tvinput.hdmi1" to "HDMI 1")
    private val log = ReceivedLog("RokuStandIn")
    @Volatile var power = "PowerOn"
        private set
    @Volatile var text = ""
        private set
    @Volatile var lastKey = ""
        private set
    @Volatile var active = ""
        private set

    private val server = loopbackServer(answer = ::answer)

    val port: Int get() = server.port
    val received: List<String> get() = log.toList()

    init {
        println("RokuStandIn: listening on 127.0.0.1:$port")
    }

    private fun answer(request: RecordedRequest): MockResponse {
        log.add("${request.method} ${request.path}")
        val path = request.path.orEmpty().substringBefore('?')
        return when {
            // Answers with only model-name, is-tv and power-mode, where a real Roku's device-info
            // lists many more fields.
            request.method == "GET" && path == "/query/device-info" -> xml(
                "<device-info><model-name>${escape(model)}</model-name><is-tv>true</is-tv>" +
                    "<power-mode>$power</power-mode></device-info>")
            // Each app carries only its id attribute here; a real Roku also gives type and version
            // attributes on every app.
            request.method == "GET" && path == "/query/apps" -> xml(
                "<apps>" + apps.entries.joinToString("") { "<app id=\"${escape(it.key)}\">${escape(it.value)}</app>" } + "</apps>")
            request.method == "POST" && path.startsWith("/keypress/") -> {
                val key = URLDecoder.decode(path.removePrefix("/keypress/").replace("+", "%2B"), "UTF-8")
                when {
                    key == "PowerOn" || key == "PowerOff" -> power = key
                    key.startsWith("Lit_") -> text += key.removePrefix("Lit_")
                }
                lastKey = key
                MockResponse()
            }
            request.method == "POST" && path.startsWith("/launch/") -> {
                val id = URLDecoder.decode(path.removePrefix("/launch/").replace("+", "%2B"), "UTF-8")
                if (id in apps) { active = id; MockResponse() } else MockResponse().setResponseCode(404)
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun xml(body: String) = MockResponse().setHeader("Content-Type", "text/xml; charset=utf-8")
        .setBody("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n$body")

    private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    override fun close() = server.shutdown()
}
