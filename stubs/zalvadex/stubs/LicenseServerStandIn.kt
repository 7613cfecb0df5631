/*
 * Stand-in for the licensing server that ZalvaDexClient calls, which can't be had. It listens on
 * 127.0.0.1 and, with its own RSA key pair made at start (the public key is printed for a Config
 * a caller builds): refuses every device call (trial, discover, activate, verify) with 403; keeps
 * orders, which stay unpaid when queried with their X-Order-Key; answers update checks with a
 * receipt signed by its key for an APK file it serves, with the file's real size and SHA-256 and
 * the request's nonce. `corrupt` serves bytes that differ from the declared hash.
 */
package zalvadex.stubs

import java.io.Closeable
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Collections
import java.util.UUID
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import zalvadex.license.SignedToken

class LicenseServerStandIn : Closeable {
    private class Order(val app: String, val device: String, val note: String, val accessKey: String)

    private val keys: KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    private val apk = ByteArray(8192).also { SecureRandom().nextBytes(it); it[0] = 'P'.code.toByte(); it[1] = 'K'.code.toByte() }
    private val orders = Collections.synchronizedMap(mutableMapOf<String, Order>())
    private val log = ReceivedLog("licence stand-in")

    val publicKey: String = Base64.getEncoder().encodeToString(keys.public.encoded)
    val received: List<String> get() = log.toList()
    @Volatile var corrupt = false

    private val server = loopbackServer { request ->
        log.add("${request.method} ${request.path}", request.body.snapshot().utf8())
        try { answer(request) } catch (error: Exception) { json(400, JSONObject().put("error", error.message ?: "bad request")) }
    }

    init {
        println("licence stand-in on http://127.0.0.1:${server.port}, public key $publicKey")
    }

    val port: Int get() = server.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: "$baseUrl${request.path}".toHttpUrl()
        val path = url.pathSegments
        return when {
            request.method == "POST" && path.size == 4 && path.take(3) == listOf("api", "v1", "device") ->
                json(403, JSONObject().put("error", "licence stand-in refuses ${path[3]}"))
            request.method == "POST" && path == listOf("api", "v1", "orders") -> {
                val body = JSONObject(request.body.readUtf8())
                val order = Order(body.getString("appKey"), body.getString("deviceId"), body.optString("note"), body.getString("accessKey"))
                require(order.accessKey.isNotBlank()) { "accessKey missing" }
                val id = UUID.randomUUID().toString().replace("-", "").take(16)
                orders[id] = order
                json(200, JSONObject().put("id", id).put("status", "unpaid"))
            }
            request.method == "GET" && path.size == 4 && path.take(3) == listOf("api", "v1", "orders") -> {
                val order = orders[path[3]] ?: return json(404, JSONObject().put("error", "no such order"))
                val key = request.getHeader("X-Order-Key").orEmpty()
                if (!MessageDigest.isEqual(key.toByteArray(), order.accessKey.toByteArray())) return json(403, JSONObject().put("error", "wrong order key"))
                json(200, JSONObject().put("id", path[3]).put("app", order.app).put("deviceId", order.device).put("note", order.note).put("status", "unpaid"))
            }
            request.method == "GET" && path.size == 5 && path.take(3) == listOf("api", "v1", "apps") && path[4] == "update" -> {
                val next = url.queryParameter("versionCode")!!.toLong() + 1
                val claims = mapOf(
                    "type" to "update", "app" to path[3], "nonce" to url.queryParameter("nonce")!!.also { require(it.isNotBlank()) },
                    "available" to "true", "versionCode" to next.toString(), "versionName" to "$next",
                    "url" to "$baseUrl/downloads/update.apk", "bytes" to apk.size.toString(), "sha256" to SignedToken.sha256(apk),
                    "notes" to "替身服务提供的测试更新", "mandatory" to "false", "minSdk" to "0",
                )
                json(200, JSONObject().put("receipt", SignedToken.sign(claims, keys.private)))
            }
            request.method == "GET" && path == listOf("downloads", "update.apk") -> {
                val bytes = apk.copyOf().also { if (corrupt) it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
                MockResponse().setResponseCode(200).setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(bytes))
            }
            else -> json(404, JSONObject().put("error", "not found"))
        }
    }

    private fun json(code: Int, body: JSONObject) = MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    override fun close() = server.shutdown()
}
