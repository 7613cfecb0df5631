/*
 * Stands in for a TV answering SSDP discovery: a UDP socket on 127.0.0.1 that answers an M-SEARCH
 * with a reply whose LOCATION points at the UPnP device description (manufacturer, modelName,
 * friendlyName) it serves over http on 127.0.0.1. The discovery setting (zalvadex.ssdp.address /
 * zalvadex.ssdp.port) points the app's search here instead of the multicast group.
 */
package zalvadex.stubs

import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Collections
import java.util.UUID
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class SsdpResponder(manufacturer: String, modelName: String, friendlyName: String) : Closeable {
    private val socket = DatagramSocket(0, InetAddress.getByName("127.0.0.1"))
    private val http = MockWebServer()
    private val log = Collections.synchronizedList(mutableListOf<String>())
    private val uuid = UUID.randomUUID()
    private val description = """<?xml version="1.0" encoding="utf-8"?>
        |<root xmlns="urn:schemas-upnp-org:device-1-0">
        |<specVersion><major>1</major><minor>0</minor></specVersion>
        |<device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>
        |<friendlyName>${escape(friendlyName)}</friendlyName><manufacturer>${escape(manufacturer)}</manufacturer>
        |<modelName>${escape(modelName)}</modelName><UDN>uuid:$uuid</UDN></device>
        |</root>""".trimMargin()

    val port: Int get() = socket.localPort
    val received: List<String> get() = synchronized(log) { log.toList() }

    init {
        http.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                record("${request.method} ${request.path}")
                return if (request.method == "GET" && request.path == "/description.xml") {
                    MockResponse().setBody(description).setHeader("Content-Type", "text/xml; charset=utf-8")
                } else MockResponse().setResponseCode(404)
            }
        }
        http.start(InetAddress.getByName("127.0.0.1"), 0)
        Thread {
            while (!socket.isClosed) {
                val packet = DatagramPacket(ByteArray(8192), 8192)
                try { socket.receive(packet) } catch (_: Exception) { break }
                val text = String(packet.data, 0, packet.length)
                record(text.lineSequence().first())
                val lines = text.lines().map { it.trim().lowercase() }
                if (!lines.first().startsWith("m-search ") || lines.none { it.replace(" ", "") == "man:\"ssdp:discover\"" }) continue
                val reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n" +
                    "LOCATION: http://127.0.0.1:${http.port}/description.xml\r\nSERVER: Linux/5.4 UPnP/1.0 StandIn/1.0\r\n" +
                    "ST: upnp:rootdevice\r\nUSN: uuid:$uuid::upnp:rootdevice\r\n\r\n").toByteArray()
                runCatching { socket.send(DatagramPacket(reply, reply.size, packet.socketAddress)) }
            }
        }.apply { isDaemon = true }.start()
        println("SsdpResponder: udp 127.0.0.1:$port, description http://127.0.0.1:${http.port}/description.xml")
    }

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun record(line: String) {
        log += line
        println("SsdpResponder: $line")
    }

    override fun close() {
        socket.close()
        http.shutdown()
    }
}
