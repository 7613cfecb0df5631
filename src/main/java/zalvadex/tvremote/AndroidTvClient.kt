/*
 * Pairs with a TV and then drives it over two TLS sockets: a pairing socket on config.port + 1 and
 * a long-lived remote socket on config.port. beginPairing and finishPairing exchange framed
 * request/response messages; then inspect opens the remote socket and starts a background reader.
 * The reader's handle() answers the TV, updates the volatile snapshot, feature bits and input
 * counters, and completes ready. execute() calls inspect first, then checks those feature bits and
 * writes a command through send(). The calls must run in this order: beginPairing, finishPairing
 * (which sets extra["paired"]), then inspect, status or execute.
 */
package zalvadex.tvremote

import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class AndroidTvClient(private val identity: TvIdentity) : TvGateway {
    /**
     * The SupervisorJob keeps an exception in the reader coroutine from cancelling the scope;
     * close() cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * lock serialises creating the remote socket in inspect() and every write in send().
     * lifecycleLock only guards registering sockets against close().
     */
    private val lock = Any()
    private val lifecycleLock = Any()
    private var remote: SSLSocket? = null
    private var pairing: SSLSocket? = null
    private var trust: TvTrust? = null
    /**
     * Once set, closed is never cleared, so after close() every tls() call throws.
     */
    @Volatile private var closed: Boolean = false
    @Volatile private var snapshot: TvSnapshot = TvSnapshot("Android TV / Google TV")
    /**
     * Bitmask from the TV's configuration message, masked with 0x267. handle() and execute() test
     * single bits of it to decide what is allowed.
     */
    @Volatile private var features: Int = 0
    /**
     * imeCounter and fieldCounter are taken from the TV's input messages and echoed back in every
     * text message.
     */
    @Volatile private var imeCounter: Int = 0
    @Volatile private var fieldCounter: Int = 0
    @Volatile private var fieldReady: Boolean = false
    /**
     * Once set, this makes send() throw. It is cleared only when inspect() creates a new remote
     * socket.
     */
    @Volatile private var failure: String? = null
    /**
     * There is one deferred for the life of the client, so once it is complete, later inspect()
     * calls return without waiting.
     */
    private val ready = CompletableDeferred<Unit>()

    /**
     * A new TvTrust is stored on every call, so a later approve() applies to the most recent
     * connection. The socket is registered before connect() so that close() can abort a connect or
     * handshake that is in progress. Connecting waits at most 4 s and each read at most 10 s.
     */
    private fun tls(config: TvConfiguration, port: Int): SSLSocket {
        config.validate()
        val trust = TvTrust(config)
        this.trust = trust
        val context = SSLContext.getInstance("TLS")
        context.init(arrayOf<KeyManager>(identity.manager), arrayOf<TrustManager>(trust), SecureRandom())
        val result = context.socketFactory.createSocket() as SSLSocket
        synchronized(lifecycleLock) {
            if (closed) {
                result.close()
                throw TvException("连接已取消")
            }
            // The remote port goes into remote; any other port, such as port + 1 during pairing,
            // goes into pairing.
            if (port == config.port) {
                remote = result
            } else {
                pairing = result
            }
        }
        try {
            result.connect(InetSocketAddress(config.address, port), 4000)
            result.soTimeout = 10000
            result.startHandshake()
            return result
        } catch (error: Exception) {
            result.close()
            // A failed socket is unregistered so the next inspect() connects again.
            synchronized(lifecycleLock) { if (remote === result) remote = null }
            throw TvException("无法建立电视加密连接，请检查遥控服务、IP 或重新配对", true)
        }
    }

    /**
     * Runs three request/reply steps in order (10→11, 20→20, 30→31). Each expectPair throws unless
     * the reply reports 200 and carries the expected field, so one failed step stops the sequence.
     */
    override suspend fun beginPairing(config: TvConfiguration) = withContext(Dispatchers.IO) {
        pairing?.close()
        pairing = tls(config, config.port + 1)
        sendPair(10, Proto.encode(1 to "atvremote", 2 to "ZalvaDex 纯遥控"))
        expectPair(11)
        sendPair(20, Proto.encode(1 to Proto.encode(1 to 3, 2 to 6), 3 to 1))
        expectPair(20)
        sendPair(30, Proto.encode(1 to Proto.encode(1 to 3, 2 to 6), 2 to 1))
        expectPair(31)
        true
    }

    private fun sendPair(field: Int, bytes: ByteArray) {
        // Every pairing message carries field 1 = 2 and field 2 = 200, with the step's payload
        // under the given field number.
        Proto.write(pairing!!.outputStream, Proto.encode(1 to 2, 2 to 200, field to bytes))
    }

    private fun expectPair(field: Int) {
        // Blocks until one whole frame arrives or the 10 s socket timeout ends the read.
        val message = Proto.parse(Proto.frame(pairing!!.inputStream))
        if (message.number(2) != 200L || !message.has(field)) {
            throw TvException("电视配对未通过，请重新发起配对")
        }
    }

    override suspend fun finishPairing(config: TvConfiguration, pin: String) = withContext(Dispatchers.IO) {
        if (!pin.matches(Regex("[a-fA-F0-9]{6}"))) throw TvException("请输入电视上的六位配对码")
        val socket = pairing ?: throw TvException("请先发起配对")
        val client = identity.certificate.publicKey as RSAPublicKey
        val server = (socket.session.peerCertificates[0] as X509Certificate).publicKey as RSAPublicKey
        // Combines this client's certificate key with the key the TV presented during the
        // handshake. For PIN "a1b2c3", the digest must start with 0xa1 (161), and only "b2c3" goes
        // into the hash.
        val secret = pairingSecret(client, server, pin)
        // The first byte of the secret has to match the first two hex digits of the PIN.
        if (secret[0].toInt() and 0xff != pin.take(2).toInt(16)) throw TvException("配对码不正确，请核对电视屏幕")
        sendPair(40, Proto.encode(1 to secret))
        expectPair(41)
        // The "paired" flag is what inspect() checks, and approve() marks the trust as accepted
        // once the TV confirms with field 41.
        config.extra["paired"] = "true"
        trust!!.approve()
        socket.close()
        pairing = null
    }

    override suspend fun inspect(config: TvConfiguration): TvSnapshot = withContext(Dispatchers.IO) {
        if (config.extra["paired"] != "true") throw TvException("请先点击配对，输入电视显示的六位码")
        // lock makes concurrent first calls share one socket and one reader.
        synchronized(lock) {
            if (remote == null) {
                val socket = tls(config, config.port)
                remote = socket
                failure = null
                // The reader loops until it is cancelled. Any exception from reading or parsing,
                // including a read timeout, ends the loop, records failure and fails ready if it
                // is still pending.
                scope.launch {
                    try {
                        while (isActive) handle(Proto.parse(Proto.frame(socket.inputStream)))
                    } catch (_: Exception) {
                        failure = "电视遥控连接已断开，请重新连接"
                        if (!ready.isCompleted) ready.completeExceptionally(TvException(failure!!, true))
                    }
                }
            }
        }
        // If ready is not complete within 12 s, withTimeout throws a cancellation exception.
        withTimeout(12000) { ready.await() }
        failure?.let { throw TvException(it, true) }
        trust?.approve()
        snapshot
    }

    /**
     * Only the first matching field is handled, in the order written, so a message carrying both 1
     * and 50 is treated as a configuration message.
     */
    private fun handle(message: Proto.Message) {
        when {
            message.has(1) -> {
                val config = message.message(1)
                // For example, a reported value of 0xFFF becomes 0x267, so only bits the client
                // understands can enable features.
                features = config.number(1).toInt() and 0x267
                val model = config.message(2)
                // The text in field 2 comes before the text in field 1; if both are blank, the
                // model falls back to "Android TV".
                snapshot = snapshot.copy(model = listOf(model.text(2), model.text(1)).joinToString(" ").trim().ifBlank { "Android TV" })
                send(1, Proto.encode(1 to features, 2 to Proto.encode(3 to 1, 4 to "1", 5 to "zalvadex.tvremote", 6 to "0.1.0")))
            }
            message.has(2) -> send(2, Proto.encode(1 to features))
            // Echoes the number from message 8 back under field 9.
            message.has(8) -> send(9, Proto.encode(1 to message.message(8).number(1)))
            message.has(20) -> {
                val payload = message.message(20)
                imeCounter = payload.message(1).number(1).toInt()
                fieldCounter = payload.message(2).number(1).toInt()
                // fieldReady is true only when the payload carries field 2; text input is refused
                // until then.
                fieldReady = payload.has(2)
            }
            message.has(22) -> message.message(22).takeIf { it.has(2) }?.let {
                fieldCounter = it.message(2).number(1).toInt()
                fieldReady = true
            }
            message.has(21) -> {
                imeCounter = message.message(21).number(1).toInt()
                fieldCounter = message.message(21).number(2).toInt()
            }
            message.has(50) -> {
                val payload = message.message(50)
                snapshot = snapshot.copy(
                    status = snapshot.status.copy(
                        volume = TvVolume(payload.number(7).toInt(), 0, payload.number(6).toInt(), payload.number(8) != 0L),
                    ),
                )
            }
            message.has(40) -> {
                // Each advertised method matches one feature bit checked in execute(): 0x4 for
                // text, 0x20 for power, 0x200 for app links.
                val supported = buildSet {
                    if (features and 0x4 != 0) add("appControl/setTextForm")
                    if (features and 0x20 != 0) add("system/setPowerStatus")
                    if (features and 0x200 != 0) add("appControl/openAppLink")
                }
                snapshot = snapshot.copy(
                    status = snapshot.status.copy(power = if (message.message(40).number(1) != 0L) "active" else "standby"),
                    methods = supported,
                    keys = if (features and 2 != 0) keys.map { (name, code) -> TvKey(name, code.toString()) } else emptyList(),
                )
                // complete() does nothing if ready is already complete, so repeated messages of
                // this kind are harmless.
                ready.complete(Unit)
            }
            message.has(3) -> {
                failure = "电视报告遥控错误，请重新连接"
                // An error reported after ready has completed still sets failure, so every later
                // send() throws.
                if (!ready.isCompleted) ready.completeExceptionally(TvException(failure!!))
            }
        }
    }

    /**
     * Checks failure before taking the lock. Holding lock while writing keeps replies from the
     * reader and commands from execute() from interleaving on the stream.
     */
    private fun send(field: Int, body: ByteArray) {
        failure?.let { throw TvException(it, true) }
        synchronized(lock) {
            val socket = remote ?: throw TvException("请先连接电视")
            Proto.write(socket.outputStream, Proto.encode(field to body))
        }
    }

    override suspend fun status(config: TvConfiguration): TvStatus = inspect(config).status

    /**
     * The inspect() call connects on first use and makes sure features and the counters are filled
     * before they are checked.
     */
    override suspend fun execute(config: TvConfiguration, snapshot: TvSnapshot, action: TvAction) = withContext(Dispatchers.IO) {
        inspect(config)
        when (action) {
            is TvAction.Key -> {
                if (features and 2 == 0) throw TvException("电视不支持按键注入")
                val code = keys[action.name] ?: throw TvException("无此按键")
                // For example, "Num5" maps to 12 and is sent with field 2 = 3.
                send(10, Proto.encode(1 to code, 2 to 3))
            }
            is TvAction.Power -> {
                if (features and 0x20 == 0) throw TvException("电视不支持电源控制")
                send(10, Proto.encode(1 to if (action.on) 224 else 223, 2 to 3))
            }
            is TvAction.Text -> {
                if (features and 0x4 == 0 || !fieldReady) throw TvException("请先在电视打开输入框；此输入法需支持手机文字输入")
                if (action.text.isBlank() || action.text.length > 4096) throw TvException("请输入 1–4096 个字符")
                // The length is counted in code points, so "a😀" counts as 2 although its String
                // length is 3. The same value goes into both fields 1 and 2.
                val length = action.text.codePointCount(0, action.text.length)
                send(
                    21,
                    Proto.encode(
                        1 to imeCounter,
                        2 to fieldCounter,
                        3 to Proto.encode(
                            1 to 1,
                            2 to Proto.encode(1 to length, 2 to length, 3 to action.text),
                        ),
                    ),
                )
            }
            is TvAction.AppLink -> {
                if (features and 0x200 == 0) throw TvException("此电视不支持应用链接")
                // A failure here throws IllegalArgumentException, not TvException. A URI that does
                // not parse, or has no scheme such as "example", is rejected.
                require(action.uri.length in 1..2048 && runCatching { URI(action.uri).scheme }.getOrNull() != null) { "请输入完整应用链接" }
                send(90, Proto.encode(1 to action.uri))
            }
            else -> throw TvException("此协议未提供该功能")
        }
    }

    override fun close() {
        // Cancelling the scope first stops the reader loop. Closing the sockets afterwards
        // unblocks any read still waiting, and setting closed under lifecycleLock makes a tls()
        // call that is still in progress give up.
        scope.cancel()
        synchronized(lifecycleLock) {
            closed = true
            runCatching { remote?.close() }
            runCatching { pairing?.close() }
            remote = null
            pairing = null
        }
    }

    companion object {
        /**
         * Num0 to Num9 are added as 7 to 16, so "Num0" → 7 and "Num9" → 16.
         */
        private val keys = mapOf(
            "Up" to 19, "Down" to 20, "Left" to 21, "Right" to 22, "Confirm" to 23,
            "Home" to 3, "Return" to 4, "Options" to 82, "VolumeUp" to 24, "VolumeDown" to 25,
            "Mute" to 164, "ChannelUp" to 166, "ChannelDown" to 167, "Play" to 126, "Pause" to 127,
            "Stop" to 86, "Forward" to 90, "Rewind" to 89, "Next" to 87, "Prev" to 88,
            "Input" to 178, "TvPower" to 26, "Backspace" to 67, "Red" to 183, "Green" to 184,
            "Yellow" to 185, "Blue" to 186,
        ) + (0..9).associate { "Num$it" to it + 7 }

        /**
         * BigInteger.toByteArray() adds a leading zero byte when the top bit is set, so 255 gives
         * [0x00, 0xFF]; stripping it leaves [0xFF].
         */
        private fun unsigned(integer: BigInteger): ByteArray =
            integer.toByteArray().let { if (it.size > 1 && it[0] == 0.toByte()) it.copyOfRange(1, it.size) else it }

        // SHA-256 over both RSA keys followed by the last four hex digits of the PIN.
        fun pairingSecret(client: RSAPublicKey, server: RSAPublicKey, pin: String): ByteArray {
            require(pin.matches(Regex("[a-fA-F0-9]{6}")))
            val digest = MessageDigest.getInstance("SHA-256").apply {
                // The keys are hashed in this order: client modulus, client exponent, server
                // modulus, server exponent.
                listOf(client.modulus, client.publicExponent, server.modulus, server.publicExponent)
                    .forEach { update(unsigned(it)) }
                // For PIN "a1b2c3", the last four hex digits become the two bytes 0xb2 and 0xc3.
                update(pin.drop(2).chunked(2).map { it.toInt(16).toByte() }.toByteArray())
            }
            return digest.digest()
        }
    }
}
