/*
 * Connects an OkHttp WebSocket to the configured TV and turns its callbacks into a blocking
 * message queue. open() checks the URL, connects and waits for the listener's "!OPEN" marker, and
 * receive() then polls replies in arrival order. A failure that the listener records is rethrown
 * by both send() and receive().
 */
package zalvadex.tvremote

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class TvSocket(private val transport: LocalTransport) {
    private var socket: WebSocket? = null
    /**
     * Bounded: when the queue is full, onMessage fails the connection rather than blocking.
     */
    private val messages = LinkedBlockingQueue<String>(128)
    @Volatile private var failure: String? = null
    // Only the listener of the latest open() reports; a closed connection's late callbacks are dropped.
    @Volatile private var listener: WebSocketListener? = null

    suspend fun open(url: String) {
        transport.config.validate()
        // A failure of an earlier connection does not carry over to this one.
        failure = null
        val http = url.replaceFirst("ws://", "http://").replaceFirst("wss://", "https://")
        val parsed = Request.Builder().url(http).build().url
        // Only connect to the configured TV address, port and scheme
        if (parsed.host != transport.config.address || parsed.port != transport.config.port || parsed.isHttps != transport.config.tls)
            throw TvException("电视返回了非本机遥控地址")
        socket = transport.client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            // Becomes current before any callback fires, so callbacks from older connections are
            // ignored.
            init { listener = this }
            override fun onOpen(webSocket: WebSocket, response: Response) { if (listener === this) messages.offer("!OPEN") }
            override fun onMessage(webSocket: WebSocket, text: String) {
                // A message over 2 MiB, or one that finds the queue full, records a failure and
                // cancels the socket.
                if (listener === this && (text.length > 2 * 1024 * 1024 || !messages.offer(text))) { failure = "电视消息过多"; webSocket.cancel() }
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { if (listener === this) failure = "电视连接中断或未允许配对，请核对网络和电视提示" }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { if (listener === this) failure = "电视关闭了连接，请重新连接" }
        })
        // The first queued item must be the open marker, and a timeout or a recorded failure
        // throws.
        if (receive(8_000) != "!OPEN") throw TvException("电视连接未就绪")
    }

    fun send(text: String) {
        failure?.let { throw TvException(it, true) }
        socket?.takeIf { it.send(text) } ?: throw TvException("电视连接已断开", true)
    }

    suspend fun receive(timeout: Long = 8_000): String = withContext(Dispatchers.IO) {
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout)
        while (true) {
            ensureActive()
            failure?.let { throw TvException(it, true) }
            // Polls in 100 ms slices so that cancellation and failures are noticed before the
            // deadline passes.
            messages.poll(100, TimeUnit.MILLISECONDS)?.let { return@withContext it }
            if (System.nanoTime() > deadline) break
        }
        throw TvException("等待电视超时；请查看电视上的配对提示")
    }

    fun close() { listener = null; socket?.cancel(); socket = null; messages.clear() }
}
