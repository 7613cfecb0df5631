package zalvadex.tvremote

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Missing keys and explicit JSON nulls both give the default, so text, num and flag never return
 * null.
 */
internal fun JsonObject.text(key: String, default: String = ""): String = get(key)?.takeUnless { it.isJsonNull }?.asString ?: default

internal fun JsonObject.num(key: String, fallback: Int = 0): Int = get(key)?.takeUnless { it.isJsonNull }?.asInt ?: fallback

internal fun JsonObject.flag(key: String, fallback: Boolean = false): Boolean = get(key)?.takeUnless { it.isJsonNull }?.asBoolean ?: fallback

/**
 * A missing key or a value of another JSON type gives an empty object or array, so chained lookups
 * fall back to defaults.
 */
internal fun JsonObject.child(key: String): JsonObject = get(key)?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()

internal fun JsonObject.array(key: String): JsonArray = get(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()

suspend fun wakeTv(config: TvConfiguration) = withContext(Dispatchers.IO) {
    config.validate()
    // Accepts colon- or dash-separated forms; twelve hex digits must remain, giving six bytes.
    val digits = config.mac.replace(":", "").replace("-", "")
    if (!Regex("[a-fA-F0-9]{12}").matches(digits)) throw TvException("请在设备设置填写电视 MAC，并开启电视的网络唤醒")
    val mac = digits.chunked(2).map { it.toInt(16).toByte() }
    // Wake-on-LAN magic packet: six 0xFF bytes followed by the MAC repeated sixteen times
    val bytes = ByteArray(102) { index -> if (index < 6) 0xff.toByte() else mac[(index - 6) % 6] }
    DatagramSocket().use { socket ->
        socket.broadcast = true
        // UDP has no delivery confirmation, so the packet is broadcast three times, 100 ms apart,
        // checking cancellation before each send.
        repeat(3) {
            ensureActive()
            socket.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName("255.255.255.255"), 9))
            delay(100)
        }
    }
}
