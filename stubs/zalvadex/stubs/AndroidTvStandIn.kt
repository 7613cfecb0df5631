/*
 * Stands in for an Android TV / Google TV running the Android TV Remote Service (second
 * generation): TLS with client certificates on the remote port and on the pairing port (remote
 * port + 1), the pairing exchange AndroidTvClient makes, and the remote-control messages it
 * reads and sends. Listens on 127.0.0.1 only.
 */
package zalvadex.stubs

import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import java.util.Collections
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import zalvadex.tvremote.AndroidTvClient
import zalvadex.tvremote.Proto

class AndroidTvStandIn : Closeable {
    private val held = HeldCertificate.Builder().commonName("Android TV stand-in").rsa2048().build()
    /** The TV's own certificate, the same on both ports. */
    val certificate: X509Certificate = held.certificate
    private val log = ReceivedLog("AndroidTvStandIn")
    private val sockets = Collections.synchronizedList(mutableListOf<Socket>())
    private val paired = Collections.synchronizedSet(mutableSetOf<String>())
    private val remote: SSLServerSocket
    private val pairing: SSLServerSocket
    @Volatile var pin: String = ""
        private set
    @Volatile private var closed = false

    // The TV's state; a key, text or link changes it and the next state message shows it.
    private var power = true
    private var volume = 12
    /**
     * The maximum is fixed at 100 and the level starts at 12, while a real TV reports its own
     * range and current level.
     */
    private val maxVolume = 100
    private var muted = false
    private var input = "HDMI 1"
    private var app = ""
    private var text = ""
    private var lastKey = 0
    private var imeCounter = 1
    private val fieldCounter = 1

    val port: Int get() = remote.localPort
    val received: List<String> get() = log.toList()

    init {
        val keys = HandshakeCertificates.Builder().heldCertificate(held).build().keyManager
        // Any client certificate is accepted: pairing decides which ones may use the remote port.
        val anyClient = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) = throw java.security.cert.CertificateException()
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        val factory = SSLContext.getInstance("TLS").apply { init(arrayOf(keys), arrayOf(anyClient), SecureRandom()) }.serverSocketFactory
        val loopback = InetAddress.getByName("127.0.0.1")
        var found: Pair<SSLServerSocket, SSLServerSocket>? = null
        // Two consecutive free ports: take an ephemeral one and try the next; a few tries at most.
        for (attempt in 1..50) {
            // Both ports are ephemeral rather than the fixed 6466 and 6467 a real TV listens on;
            // only the layout of pairing port = remote port + 1 is kept.
            val first = factory.createServerSocket(0, 50, loopback) as SSLServerSocket
            try {
                found = first to (factory.createServerSocket(first.localPort + 1, 50, loopback) as SSLServerSocket)
                break
            } catch (_: Exception) {
                first.close()
            }
        }
        val ports = found ?: throw IOException("no two consecutive free ports")
        remote = ports.first
        pairing = ports.second
        listOf(remote, pairing).forEach { it.needClientAuth = true }
        accept(remote, ::remoteSession)
        accept(pairing, ::pairingSession)
        println("AndroidTvStandIn: remote port $port, pairing port ${port + 1}")
    }

    private fun accept(server: ServerSocket, session: (SSLSocket) -> Unit) = Thread {
        while (!closed) {
            val socket = try { server.accept() as SSLSocket } catch (_: IOException) { break }
            sockets += socket
            Thread {
                try { socket.use { it.startHandshake(); session(it) } } catch (_: Exception) {}
            }.apply { isDaemon = true }.start()
        }
    }.apply { isDaemon = true }.start()

    private fun clientKey(socket: SSLSocket) = (socket.session.peerCertificates[0] as X509Certificate).publicKey as RSAPublicKey

    private fun reply(socket: SSLSocket, vararg fields: Pair<Int, Any>) = Proto.write(socket.outputStream, Proto.encode(*fields))

    private fun pairingSession(socket: SSLSocket) {
        val client = clientKey(socket)
        while (!closed) {
            val message = Proto.parse(Proto.frame(socket.inputStream))
            when {
                message.has(10) -> {
                    log.add("pair request from ${message.message(10).text(2)}")
                    reply(socket, 1 to 2, 2 to 200, 11 to Proto.encode(1 to "Android TV stand-in"))
                }
                message.has(20) -> {
                    log.add("pair options")
                    reply(socket, 1 to 2, 2 to 200, 20 to message.bytes(20))
                }
                message.has(30) -> {
                    // The secret hashes only the last four hex digits, so they are drawn at random
                    // and the first two are the secret's first byte, the check the client makes.
                    val tail = "%04X".format(SecureRandom().nextInt(0x10000))
                    val secret = AndroidTvClient.pairingSecret(client, certificate.publicKey as RSAPublicKey, "00$tail")
                    pin = "%02X".format(secret[0].toInt() and 0xff) + tail
                    log.add("pair configuration; PIN shown: $pin")
                    reply(socket, 1 to 2, 2 to 200, 31 to ByteArray(0))
                }
                message.has(40) -> {
                    val secret = message.message(40).bytes(1)
                    val expected = pin.takeIf { it.isNotEmpty() }?.let { AndroidTvClient.pairingSecret(client, certificate.publicKey as RSAPublicKey, it) }
                    if (expected != null && expected.contentEquals(secret)) {
                        paired += Base64.getEncoder().encodeToString(client.encoded)
                        log.add("pair secret accepted")
                        reply(socket, 1 to 2, 2 to 200, 41 to Proto.encode(1 to secret))
                    } else {
                        log.add("pair secret refused")
                        reply(socket, 1 to 2, 2 to 400)
                    }
                }
                else -> {
                    log.add("pair message not understood")
                    reply(socket, 1 to 2, 2 to 400)
                }
            }
        }
    }

    private fun remoteSession(socket: SSLSocket) {
        if (Base64.getEncoder().encodeToString(clientKey(socket).encoded) !in paired) {
            log.add("remote connection from an unpaired client closed")
            return
        }
        // Configure: features (keys, text, power, app links) and the device's model and vendor.
        reply(socket, 1 to Proto.encode(1 to 0x267, 2 to Proto.encode(1 to "StandIn 4K", 2 to "ZalvaDex")))
        val configured = Proto.parse(Proto.frame(socket.inputStream))
        if (!configured.has(1)) return log.add("configure reply missing")
        log.add("configure reply features ${configured.message(1).number(1)}")
        synchronized(this) {
            sendVolume(socket)
            reply(socket, 20 to Proto.encode(1 to Proto.encode(1 to imeCounter), 2 to Proto.encode(1 to fieldCounter)))
            reply(socket, 40 to Proto.encode(1 to if (power) 1 else 0))
        }
        // This loop only reacts to what the client sends; it never sends the periodic ping
        // requests that a real TV sends and expects answered.
        while (!closed) {
            val message = Proto.parse(Proto.frame(socket.inputStream))
            synchronized(this) {
                when {
                    message.has(10) -> key(socket, message.message(10).number(1).toInt())
                    message.has(21) -> {
                        text = message.message(21).message(3).message(2).text(3)
                        imeCounter++
                        log.add("text $text")
                    }
                    message.has(90) -> {
                        app = message.message(90).text(1)
                        log.add("app link $app")
                    }
                    message.has(2) -> log.add("features ${message.message(2).number(1)}")
                    else -> log.add("remote message not understood")
                }
            }
        }
    }

    private fun sendVolume(socket: SSLSocket) =
        reply(socket, 50 to Proto.encode(6 to maxVolume, 7 to volume, 8 to if (muted) 1 else 0))

    private fun key(socket: SSLSocket, code: Int) {
        lastKey = code
        log.add("key $code")
        when (code) {
            // Only codes 24, 25, 164, 26, 223, 224, 178 and 3 change the state, and any other code
            // is only recorded as lastKey and logged.
            24, 25 -> { volume = (volume + if (code == 24) 1 else -1).coerceIn(0, maxVolume); sendVolume(socket) }
            164 -> { muted = !muted; sendVolume(socket) }
            26, 223, 224 -> { power = if (code == 26) !power else code == 224; reply(socket, 40 to Proto.encode(1 to if (power) 1 else 0)) }
            178 -> input = if (input == "HDMI 1") "HDMI 2" else "HDMI 1"
            3 -> app = "home"
        }
    }

    override fun close() {
        closed = true
        runCatching { remote.close() }
        runCatching { pairing.close() }
        synchronized(sockets) { sockets.forEach { runCatching { it.close() } } }
    }
}
