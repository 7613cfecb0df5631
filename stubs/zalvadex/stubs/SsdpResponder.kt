/*
 * Stands in for a TV answering SSDP discovery: a UDP socket on 127.0.0.1 that answers an M-SEARCH
 * with a reply whose LOCATION points at the UPnP device description (manufacturer, modelName,
 * friendlyName) it serves over http on 127.0.0.1. The discovery setting (zalvadex.ssdp.address /
 * zalvadex.ssdp.port) points the app's search here instead of the multicast group.
 */
package zalvadex.stubs

import java.io.Closeable
import java.net.DatagramPacket
import java.util.UUID
import okhttp3.mockwebserver.MockResponse

class SsdpResponder(manufacturer: String, modelName: String, friendlyName: String) : Closeable {
    private val log = ReceivedLog("SsdpResponder")
    private val uuid = UUID.randomUUID()
    private val description = """<?xml version="1.0" encoding="utf-8"?>
        |<root xmlns="urn:schemas-upnp-org:device-1-0">
        |<specVersion><major>1</major><minor>0</minor></specVersion>
        |<device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>
        |<friendlyName>${escape(friendlyName)}</friendlyName><manufacturer>${escape(manufacturer)}</manufacturer>
        |<modelName>${escape(modelName)}</modelName><UDN>uuid:$uuid</UDN></device>
        |</root>""".trimMargin()

    private val http = loopbackServer { request ->
        log.add("${request.method} ${request.path}")
        if (request.method == "GET" && request.path == "/description.xml") {
            MockResponse().setBody(description).setHeader("Content-Type", "text/xml; charset=utf-8")
        } else MockResponse().setResponseCode(404)
    }

    private val socket = loopbackUdp(8192) { socket, packet ->
        val text = String(packet.data, 0, packet.length)
        log.add(text.lineSequence().first())
        val lines = text.lines().map { it.trim().lowercase() }
        if (!lines.first().startsWith("m-search ") || lines.none { it.replace(" ", "") == "man:\"ssdp:discover\"" }) return@loopbackUdp
        val reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n" +
            "LOCATION: http://127.0.0.1:${http.port}/description.xml\r\nSERVER: Linux/5.4 UPnP/1.0 StandIn/1.0\r\n" +
            "ST: upnp:rootdevice\r\nUSN: uuid:$uuid::upnp:rootdevice\r\n\r\n").toByteArray()
        runCatching { socket.send(DatagramPacket(reply, reply.size, packet.socketAddress)) }
    }

    val port: Int get() = socket.localPort
    val received: List<String> get() = log.toList()

    init {
        println("SsdpResponder: udp 127.0.0.1:$port, description http://127.0.0.1:${http.port}/description.xml")
    }

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    override fun close() {
        socket.close()
        http.shutdown()
    }
}
