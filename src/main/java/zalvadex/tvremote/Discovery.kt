package zalvadex.tvremote

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.Proxy
import java.net.SocketTimeoutException
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Finds TVs on the local network for about 8.5 seconds, using DNS-SD service browsing and an SSDP
 * search together. Results from both paths go through add, and update receives the whole list each
 * time. Call start once; close may come from the caller or from the timer that start launches.
 */
class Discovery(
    private val context: Context,
    private val update: (List<FoundTv>) -> Unit,
    private val finished: () -> Unit = {}
) {
    // SupervisorJob means a failing description fetch does not cancel the SSDP loop or the timer;
    // close cancels all of them together.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Keyed by "address/protocol", so one host can appear once per protocol; insertion order
    // decides the order of the list passed to update.
    private val found = linkedMapOf<String, FoundTv>()
    private val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val listeners = mutableListOf<NsdManager.DiscoveryListener>()
    private var lock: WifiManager.MulticastLock? = null
    private var socket: DatagramSocket? = null
    // Volatile because NSD callback threads and IO coroutines read it while close sets it.
    @Volatile private var closed = false
    // Limits description fetches to three at a time.
    private val descriptions = Semaphore(3)
    // Hosts whose LOCATION was already queued, so each host is described at most once and at most
    // 16 in total.
    private val described = mutableSetOf<String>()

    fun add(tv: FoundTv) {
        // Results that arrive after close, or whose address LanAddress rejects, are dropped.
        if (closed || !LanAddress.valid(tv.address)) return
        synchronized(found) {
            // Once 40 entries exist, every later call is ignored, even one that would replace an
            // existing key.
            if (found.size >= 40) return
            found["${tv.address}/${tv.protocol}"] = tv
            // update runs inside the lock and receives a copy, so later additions never change a
            // list it already holds.
            update(found.values.toList())
        }
    }

    fun start() {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        lock = wifi.createMulticastLock("zalvadex-tv-discovery").apply {
            // Without reference counting, the single release in close frees the lock however many
            // times it was acquired.
            setReferenceCounted(false)
            acquire()
        }
        val nsdTypes = mapOf(
            "_androidtvremote2._tcp." to Protocol.ANDROID,
            "_roku-ecp._tcp." to Protocol.ROKU,
            "_viziocast._tcp." to Protocol.VIZIO,
            "_philipstv_s_rpc._tcp." to Protocol.PHILIPS,
            "_philipstv_rpc._tcp." to Protocol.PHILIPS
        )
        // Each listener is kept so that close can stop every browse that started.
        for ((type, protocol) in nsdTypes) {
            val listener = object : NsdManager.DiscoveryListener {
                override fun onDiscoveryStarted(t: String) {}
                override fun onDiscoveryStopped(t: String) {}
                override fun onStartDiscoveryFailed(t: String, e: Int) {}
                override fun onStopDiscoveryFailed(t: String, e: Int) {}
                override fun onServiceLost(s: NsdServiceInfo) {}
                override fun onServiceFound(s: NsdServiceInfo) {
                    if (closed) return
                    // Resolving turns the found service into a host and port; the service name
                    // becomes the title, cut to 80 characters.
                    nsd.resolveService(s, object : NsdManager.ResolveListener {
                        override fun onResolveFailed(s: NsdServiceInfo, e: Int) {}
                        override fun onServiceResolved(s: NsdServiceInfo) {
                            val host = s.host?.hostAddress ?: return
                            add(FoundTv(host, s.port, protocol, s.serviceName.take(80)))
                        }
                    })
                }
            }
            listeners += listener
            // A type whose discovery call throws is skipped and does not stop the other types.
            runCatching { nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener) }
        }
        // SSDP multicast search; replies are matched by header text and their device descriptions
        scope.launch {
            try {
                DatagramSocket().use { channel ->
                    socket = channel
                    // The short timeout makes receive return often, so the loop can recheck
                    // cancellation and the deadline.
                    channel.soTimeout = 600
                    val request = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: ssdp:all\r\n\r\n").toByteArray()
                    // The search goes out twice because UDP can drop packets; system properties
                    // can change the target host and port.
                    repeat(2) { channel.send(DatagramPacket(request, request.size, InetAddress.getByName(System.getProperty("zalvadex.ssdp.address", "239.255.255.250")), Integer.getInteger("zalvadex.ssdp.port", 1900))) }
                    val deadline = System.nanoTime() + 8_000_000_000L
                    while (isActive && System.nanoTime() < deadline) {
                        val response = DatagramPacket(ByteArray(8192), 8192)
                        try { channel.receive(response) } catch (_: SocketTimeoutException) { continue }
                        val address = response.address.hostAddress ?: continue
                        if (!LanAddress.valid(address)) continue
                        val headers = String(response.data, 0, response.length).lineSequence()
                            .filter { ':' in it }
                            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
                        // Joining every value lets a brand name in any header, such as SERVER or
                        // ST, select a protocol.
                        val joined = headers.values.joinToString(" ").lowercase()
                        family(joined)?.let { add(FoundTv(address, it.port, it, it.title)) }
                        val location = headers["location"].orEmpty()
                        // described.add returns false for a repeated host, so that host gets no
                        // second fetch.
                        if (location.isNotEmpty() && described.size < 16 && described.add(address)) {
                            scope.launch {
                                descriptions.withPermit {
                                    describe(address, location)?.let(::add)
                                }
                            }
                        }
                    }
                }
            } catch (_: Exception) {
            } finally {
                socket = null
            }
        }
        // Fires half a second after the SSDP window ends and calls finished before close.
        scope.launch { delay(8_500); finished(); close() }
    }

    private fun family(text: String): Protocol? {
        val lower = text.lowercase()
        // Checks run in order and the first match wins, so text that mentions both roku and
        // samsung becomes ROKU.
        return when {
            "roku" in lower -> Protocol.ROKU
            "samsung" in lower -> Protocol.SAMSUNG
            "webos" in lower || "lg electronics" in lower || "lge" in lower -> Protocol.LG
            "sony" in lower -> Protocol.SONY
            "panasonic" in lower -> Protocol.PANASONIC
            "vizio" in lower -> Protocol.VIZIO
            "philips" in lower -> Protocol.PHILIPS
            else -> null
        }
    }

    // Fetches the UPnP description only from the replying host itself, capped at 128 KiB
    private fun describe(address: String, location: String): FoundTv? {
        val url = runCatching { URL(location) }.getOrNull() ?: return null
        // Accepts only plain http on the same host that replied, with no user info or fragment.
        if (url.protocol != "http" || url.host != address || url.userInfo != null || url.ref != null) return null
        val connection = (url.openConnection(Proxy.NO_PROXY) as HttpURLConnection).apply {
            connectTimeout = 1_500
            readTimeout = 1_500
            // With redirects off, the fetch cannot be sent on to another host.
            instanceFollowRedirects = false
        }
        return try {
            if (connection.responseCode != 200) return null
            val body = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                while (output.size() <= 128 * 1024 && !closed) {
                    // Reads at most one byte past the cap. With 131,070 bytes held, it asks for
                    // min(4096, 131073 − 131070) = 3 bytes.
                    val read = input.read(buffer, 0, minOf(buffer.size, 128 * 1024 + 1 - output.size()))
                    if (read < 0) break
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }.takeIf { it.size <= 128 * 1024 } ?: return null
            val xml = String(body)
            // Classifies by manufacturer, model and the first 4,000 characters of the XML.
            val protocol = family(TvXml.value(xml, "manufacturer") + " " + TvXml.value(xml, "modelName") + " " + xml.take(4_000)) ?: return null
            FoundTv(address, protocol.port, protocol, TvXml.value(xml, "friendlyName").take(80).ifBlank { protocol.title })
        } catch (_: Exception) { null } finally { connection.disconnect() }
    }

    fun close() {
        // A repeated call does nothing, so the timer and the caller can both close.
        if (closed) return
        closed = true
        // Closing the socket unblocks a waiting receive straight away.
        socket?.close()
        listeners.forEach { runCatching { nsd.stopServiceDiscovery(it) } }
        listeners.clear()
        lock?.takeIf { it.isHeld }?.release()
        scope.cancel()
    }
}
