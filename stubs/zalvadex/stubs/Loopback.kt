/*
 * The stand-ins' shared plumbing, in place of the same lines in each: an HTTP server on 127.0.0.1
 * at an ephemeral port (over TLS with a self-signed certificate when asked), a UDP socket there
 * with a thread taking its datagrams, and the log of what a stand-in receives, each line kept and
 * printed as it comes.
 */
package zalvadex.stubs

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Collections
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/** A MockWebServer started on 127.0.0.1 at an ephemeral port that answers each request with answer. */
fun loopbackServer(tls: Boolean = false, answer: (RecordedRequest) -> MockResponse): MockWebServer = MockWebServer().apply {
    if (tls) {
        val held = HeldCertificate.Builder().commonName("127.0.0.1").addSubjectAlternativeName("127.0.0.1").build()
        useHttps(HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), false)
    }
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = answer(request)
    }
    start(InetAddress.getByName("127.0.0.1"), 0)
}

/** A UDP socket on 127.0.0.1 at an ephemeral port; a daemon thread hands take it and each datagram (up to size bytes) until it closes. */
fun loopbackUdp(size: Int, take: (DatagramSocket, DatagramPacket) -> Unit): DatagramSocket {
    val socket = DatagramSocket(0, InetAddress.getByName("127.0.0.1"))
    Thread {
        while (!socket.isClosed) {
            val packet = DatagramPacket(ByteArray(size), size)
            try { socket.receive(packet) } catch (_: Exception) { break }
            take(socket, packet)
        }
    }.apply { isDaemon = true }.start()
    return socket
}

/** What a stand-in has received, in order; name heads each printed line. */
class ReceivedLog(private val name: String) {
    private val lines = Collections.synchronizedList(mutableListOf<String>())

    /** Keeps line and prints it, followed by shown (printed only). */
    fun add(line: String, shown: String = "") {
        lines += line
        println("$name received: $line $shown".trimEnd())
    }

    fun toList(): List<String> = synchronized(lines) { lines.toList() }
}
