/*
 * Stands in for a sleeping TV's network card listening for Wake-on-LAN: a UDP socket on 127.0.0.1
 * that checks each datagram is a magic packet (six 0xFF bytes, then one MAC sixteen times) and
 * records the MAC it names. The wake setting (zalvadex.wake.address / zalvadex.wake.port) points
 * the app's broadcast here.
 */
package zalvadex.stubs

import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Collections

class WakeReceiver : Closeable {
    private val socket = DatagramSocket(0, InetAddress.getByName("127.0.0.1"))
    private val log = Collections.synchronizedList(mutableListOf<String>())

    val port: Int get() = socket.localPort
    val received: List<String> get() = synchronized(log) { log.toList() }

    init {
        Thread {
            while (!socket.isClosed) {
                val packet = DatagramPacket(ByteArray(1024), 1024)
                try { socket.receive(packet) } catch (_: Exception) { break }
                record(check(packet.data.copyOf(packet.length)))
            }
        }.apply { isDaemon = true }.start()
        println("WakeReceiver: udp 127.0.0.1:$port")
    }

    private fun check(bytes: ByteArray): String {
        if (bytes.size != 102 || (0 until 6).any { bytes[it] != 0xFF.toByte() }) return "not a magic packet (${bytes.size} bytes)"
        val mac = bytes.copyOfRange(6, 12)
        if ((1 until 16).any { !bytes.copyOfRange(6 + it * 6, 12 + it * 6).contentEquals(mac) }) return "magic packet with differing MACs"
        return mac.joinToString(":") { "%02x".format(it) }
    }

    private fun record(line: String) {
        log += line
        println("WakeReceiver: $line")
    }

    override fun close() = socket.close()
}
