package zalvadex.tvremote

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

suspend fun CoroutineScope.wakeTv(config: TvConfiguration, mac: String) {
    config.validate()
    val normalizedMac = mac.replace(":", "").replace("-", "")
    if (normalizedMac.matches(Regex("[0-9a-fA-F]{12}")).not()) {
        throw TvException("未保存有效的电视 MAC 地址，请在电视开机时连接一次。")
    }
    // For example, "AA-BB..." becomes "AABB...", whose chunks "AA" and "BB" give bytes 0xAA and
    // 0xBB.
    val macBytes = normalizedMac.chunked(2).map { it.toInt(16).toByte() }
    // Wake-on-LAN magic packet: six 0xFF bytes followed by the MAC repeated 16 times.
    val packet = ByteArray(6 + 16 * 6)
    repeat(6) { packet[it] = 0xFF.toByte() }
    repeat(16) { index ->
        macBytes.forEachIndexed { offset, byte -> packet[6 + index * 6 + offset] = byte }
    }
    DatagramSocket().use { socket ->
        socket.broadcast = true
        repeat(3) {
            // A cancelled scope stops before the next send.
            ensureActive()
            socket.send(DatagramPacket(packet, packet.size, InetAddress.getByName(System.getProperty("zalvadex.wake.address", "255.255.255.255")), Integer.getInteger("zalvadex.wake.port", 9)))
            delay(150)
        }
    }
}
