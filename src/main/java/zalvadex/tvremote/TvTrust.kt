/*
 * Pins a TV's TLS certificate by the SHA-256 fingerprint of the leaf certificate. Each server
 * check compares it with the fingerprint stored in the configuration's extra map and with the one
 * already seen by this instance. approve() writes the observed fingerprint into that map, so later
 * connections are held to it.
 */
package zalvadex.tvremote

import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager

class TvTrust(private val config: TvConfiguration) : X509TrustManager {

    var observed = ""
        private set

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        if (chain.isEmpty()) throw CertificateException("电视证书为空")
        val digest = MessageDigest.getInstance("SHA-256").digest(chain[0].encoded)
        // Lowercase hex with two digits per byte, giving 64 characters.
        val fingerprint = digest.joinToString("") { "%02x".format(it) }
        val known = config.extra["certificate"].orEmpty()
        if (known.isNotEmpty() && known != fingerprint) {
            throw CertificateException("电视证书已改变，请核对设备后删除并重新配对")
        }
        if (observed.isNotEmpty() && observed != fingerprint) {
            throw CertificateException("配对过程中电视证书发生变化")
        }
        observed = fingerprint
    }

    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
        throw CertificateException("不接受入站认证")
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()

    fun approve() {
        if (observed.isNotEmpty()) config.extra["certificate"] = observed
    }
}
