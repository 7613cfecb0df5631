/*
 * Holds JSON field readers that fall back to defaults, a Wake-on-LAN sender and LocalTransport,
 * which sends HTTP requests to the TV named in a TvConfiguration. wakeTv turns the configured MAC
 * into a magic packet and broadcasts it over UDP. Both wakeTv and LocalTransport.request call
 * config.validate() before any network work. request builds the URL from the config's tls flag,
 * address and port. It then suspends until the enqueued OkHttp call resolves through
 * ResponseCallback.
 */
package zalvadex.tvremote

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * An absent key or an explicit JSON null gives the default; num and flag below follow the same
 * rule.
 */
internal fun JsonObject.text(key: String, default: String = ""): String = get(key)?.takeUnless { it.isJsonNull }?.asString ?: default

internal fun JsonObject.num(key: String, fallback: Int = 0): Int = get(key)?.takeUnless { it.isJsonNull }?.asInt ?: fallback

internal fun JsonObject.flag(key: String, fallback: Boolean = false): Boolean = get(key)?.takeUnless { it.isJsonNull }?.asBoolean ?: fallback

/**
 * Unlike text, num and flag, these check the element's type, so a value of the wrong type gives an
 * empty object or array instead of throwing.
 */
internal fun JsonObject.child(key: String): JsonObject = get(key)?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()

internal fun JsonObject.array(key: String): JsonArray = get(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()

suspend fun wakeTv(config: TvConfiguration) = withContext(Dispatchers.IO) {
    config.validate()
    // Separators are stripped so that "AA:BB:CC:DD:EE:FF" and "AA-BB-CC-DD-EE-FF" both become
    // "AABBCCDDEEFF".
    val digits = config.mac.replace(":", "").replace("-", "")
    if (!Regex("[a-fA-F0-9]{12}").matches(digits)) throw TvException("请在设备设置填写电视 MAC，并开启电视的网络唤醒")
    // Each hex pair becomes one signed byte ("FF" is 255, which becomes -1). In the packet, index
    // 6 takes mac[0] and index 101 takes mac[95 % 6] = mac[5].
    val mac = digits.chunked(2).map { it.toInt(16).toByte() }
    // Wake-on-LAN magic packet: six 0xFF bytes followed by the MAC repeated sixteen times
    val bytes = ByteArray(102) { index -> if (index < 6) 0xff.toByte() else mac[(index - 6) % 6] }
    DatagramSocket().use { socket ->
        socket.broadcast = true
        // UDP gives no acknowledgement, so the packet is sent three times, 100 ms apart.
        // ensureActive stops the loop if the coroutine is cancelled between sends.
        repeat(3) {
            ensureActive()
            // The target defaults to the limited broadcast address and port 9, and the system
            // properties can override both.
            socket.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName(System.getProperty("zalvadex.wake.address", "255.255.255.255")), Integer.getInteger("zalvadex.wake.port", 9)))
            delay(100)
        }
    }
}

/**
 * HTTP and WebSocket access to one configured TV: no proxy, TLS pinned by TvTrust instead of host
 * names, and a Digest challenge answered with the profile's id and secret.
 */
class LocalTransport(val config: TvConfiguration) {
    /**
     * The same TvTrust instance initialises the SSL context and is passed as the trust manager.
     */
    val trust = TvTrust(config)

    /**
     * The authenticator returns null, ending the retry, when there is no Digest challenge, when
     * the secret is empty or when the request already carried Authorization.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .proxy(Proxy.NO_PROXY)
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .sslSocketFactory(SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), null) }.socketFactory, trust)
        .hostnameVerifier { _, _ -> true }
        .authenticator { _, response ->
            val challenge = response.headers("WWW-Authenticate").firstOrNull { it.startsWith("Digest ", true) }
            // One answer per request: a second 401 means the stored secret is wrong.
            if (challenge == null || config.secret.isEmpty() || response.request.header("Authorization") != null) null
            else response.request.newBuilder().header("Authorization", TvDigest.header(challenge, response.request, config.id, config.secret)).build()
        }
        .build()

    /**
     * path is appended directly after the port, so it must begin with "/".
     */
    suspend fun request(
        path: String,
        method: String = "GET",
        body: String? = null,
        headers: Map<String, String> = emptyMap(),
        contentType: String = JSON,
    ): String {
        config.validate()
        // OkHttp refuses POST or PUT without a body, so a non-GET call with no body gets a
        // zero-byte body, while GET gets none.
        val content = body?.toRequestBody(contentType.toMediaType()) ?: if (method == "GET") null else ByteArray(0).toRequestBody()
        val request = Request.Builder()
            .url("${if (config.tls) "https" else "http"}://${config.address}:${config.port}$path")
            .method(method, content)
            .apply { headers.forEach { (name, value) -> header(name, value) } }
            .build()
        val call = client.newCall(request)
        // Cancelling the coroutine hands the call to CallCanceller, and the string result comes
        // through ResponseCallback.
        return suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation(CallCanceller(call))
            call.enqueue(ResponseCallback(continuation))
        }
    }

    /**
     * Drops queued and running calls and every pooled connection.
     */
    fun close() {
        client.dispatcher.cancelAll()
        client.connectionPool.evictAll()
    }

    companion object {
        const val JSON = "application/json; charset=utf-8"
    }
}
