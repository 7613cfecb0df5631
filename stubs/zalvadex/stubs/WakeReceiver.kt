/*
 * Stands in for a sleeping TV's network card listening for Wake-on-LAN: a UDP socket on 127.0.0.1
 * that checks each datagram is a magic packet (six 0xFF bytes, then one MAC sixteen times) and
 * records the MAC it names. The wake setting (zalvadex.wake.address / zalvadex.wake.port) points
 * the app's broadcast here.
 */
package zalvadex.stubs

import java.io.Closeable

class WakeReceiver : Closeable {
    private val log = ReceivedLog("WakeReceiver")
    private val socket = loopbackUdp(1024) { _, packet -> log.add(check(packet.data.copyOf(packet.length))) }

    val port: Int get() = socket.localPort
    val received: List<String> get() = log.toList()

    init {
        println("WakeReceiver: udp 127.0.0.1:$port")
    }

    private fun check(bytes: ByteArray): String {
        if (bytes.size != 102 || (0 until 6).any { bytes[it] != 0xFF.toByte() }) return "not a magic packet (${bytes.size} bytes)"
        val mac = bytes.copyOfRange(6, 12)
        if ((1 until 16).any { !bytes.copyOfRange(6 + it * 6, 12 + it * 6).contentEquals(mac) }) return "magic packet with differing MACs"
        return mac.joinToString(":") { "%02x".format(it) }
    }

    override fun close() = socket.close()
}
