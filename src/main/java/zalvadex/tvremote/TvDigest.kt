/*
 * Builds an HTTP Digest Authorization value that answers a server challenge for an OkHttp request.
 * It parses the challenge parameters and picks the hash and qop. It then hashes HA1, HA2 and the
 * response in that order and joins them into the header text.
 */
package zalvadex.tvremote

import okhttp3.Request
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

internal object TvDigest {
    fun header(
        challenge: String,
        request: Request,
        user: String,
        password: String,
        cnonce: String = UUID.randomUUID().toString().replace("-", "")
    ): String {
        require(challenge.startsWith("Digest ", true))
        // Each name=value pair takes either a quoted or a bare value. Names are lowercased, and a
        // repeated name keeps its last value.
        val params = Regex("""(\w+)\s*=\s*(?:"([^"]*)"|([^,\s]+))""").findAll(challenge.substring(7))
            .associate { it.groupValues[1].lowercase() to it.groupValues[2].ifEmpty { it.groupValues[3] } }
        val realm = checkNotNull(params["realm"]) { "Missing realm" }
        val nonce = checkNotNull(params["nonce"]) { "Missing nonce" }
        val algorithm = params["algorithm"] ?: "MD5"
        // The -sess variants use the same hash function as their base algorithm, and any other
        // algorithm is rejected.
        val hash = when (algorithm.uppercase()) {
            "MD5", "MD5-SESS" -> "MD5"
            "SHA-256", "SHA-256-SESS" -> "SHA-256"
            else -> throw TvException("电视使用了不支持的认证算法")
        }
        // The uri field must match the request target exactly, so the query is kept when present,
        // e.g. /sony/ir?x=1.
        val uri = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()
        val qopValues = params["qop"]?.split(',')?.map { it.trim() }
        // Without qop the older response form is used. Otherwise "auth" must be offered, e.g.
        // "auth,auth-int" yields auth.
        val qop = if (qopValues == null) null else if (qopValues.contains("auth")) "auth" else throw TvException("电视认证参数不兼容")
        val base = digest(hash, "$user:$realm:$password")
        // For -sess algorithms, HA1 is hashed again with the nonce and cnonce.
        val ha1 = if (algorithm.endsWith("-sess", true)) digest(hash, "$base:$nonce:$cnonce") else base
        val ha2 = digest(hash, "${request.method}:$uri")
        // The nonce count is fixed at 00000001, so every header sends count 1.
        val response = if (qop == null) digest(hash, "$ha1:$nonce:$ha2") else digest(hash, "$ha1:$nonce:00000001:$cnonce:auth:$ha2")
        val parts = linkedMapOf("username" to user, "realm" to realm, "nonce" to nonce, "uri" to uri, "response" to response)
        params["opaque"]?.let { parts["opaque"] = it }
        return "Digest " + parts.entries.joinToString(", ") { "${it.key}=\"${quoted(it.value)}\"" } +
            ", algorithm=$algorithm" + if (qop == null) "" else ", qop=auth, nc=00000001, cnonce=\"$cnonce\""
    }
    private fun digest(algorithm: String, input: String) = MessageDigest.getInstance(algorithm)
        .digest(input.toByteArray())
        .joinToString("") { "%02x".format(it) }
    /**
     * Backslashes are escaped first so that the backslashes added before quotes are not doubled.
     */
    private fun quoted(value: String) = value.replace("\\", "\\\\").replace("\"", "\\\"")
}
