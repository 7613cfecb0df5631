/*
 * Android TV pairs explicitly with a PIN, while the Samsung and LG clients obtain their token
 * during the first inspect and store it in config.secret. Each test owns its TV through use and
 * closes the client in finally. Key presses reach the TV after execute returns, so the checks on
 * tv.received are polled with waitFor.
 */
package zalvadex.tvremote

import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import zalvadex.stubs.AndroidTvStandIn
import zalvadex.stubs.LgStandIn
import zalvadex.stubs.SamsungStandIn
import zalvadex.stubs.StandInRunner

/** Each protocol through the client RemoteApp.adapter makes, against its stand-in TV. */
@RunWith(StandInRunner::class)
class TvLinkTest {
    private val app get() = RuntimeEnvironment.getApplication() as RemoteApp

    @Test
    fun androidTvPairsThenTakesKeys() = AndroidTvStandIn().use { tv ->
        val config = TvConfiguration("127.0.0.1", protocol = Protocol.ANDROID, port = tv.port)
        val client = app.adapter(config)
        try {
            runBlocking {
                assertTrue(client.beginPairing(config))
                client.finishPairing(config, tv.pin)
                // The remote port not answering at first: the next try on the same client connects.
                val unreachable = TvConfiguration("127.0.0.1", protocol = Protocol.ANDROID, port = ServerSocket(0).use { it.localPort }, extra = config.extra)
                // A failure to connect must surface as a TvException. The next inspect on the same
                // client must still connect.
                assertTrue(runCatching { client.inspect(unreachable) }.exceptionOrNull() is TvException)
                val snapshot = client.inspect(config)
                assertEquals("ZalvaDex StandIn 4K", snapshot.model)
                assertEquals(TvVolume(12, 0, 100, false), snapshot.status.volume)
                client.execute(config, snapshot, TvAction.Key("VolumeUp"))
                // Status is polled until the volume reported by the TV moves from 12 to 13.
                waitFor { runBlocking { client.status(config) }.volume?.value == 13 }
                // A malformed app link is refused as an IllegalArgumentException, not as a
                // TvException.
                val refused = runCatching { client.execute(config, snapshot, TvAction.AppLink("not a link")) }.exceptionOrNull()
                assertEquals("请输入完整应用链接", (refused as IllegalArgumentException).message)
            }
            // 24 is Android's key code for volume up, which is how the TV logs the VolumeUp key.
            assertTrue("key 24" in tv.received)
        } finally {
            client.close()
        }
    }

    @Test
    fun samsungGrantsTokenAndTakesKeys() = SamsungStandIn().use { tv ->
        val config = TvConfiguration("127.0.0.1", protocol = Protocol.SAMSUNG, port = tv.port)
        val client = app.adapter(config)
        try {
            runBlocking {
                val snapshot = client.inspect(config)
                assertEquals("[TV] Samsung Stand-in", snapshot.model)
                // The token the TV grants on first connect is stored in config.secret.
                assertTrue(config.secret.isNotBlank())
                client.execute(config, snapshot, TvAction.Key("Home"))
            }
            waitFor { tv.received.any { it.startsWith("key KEY_HOME") } }
            // The same TvSocket opened again after close() takes the new connection, not the old one's failure.
            val socket = TvSocket(LocalTransport(config))
            // The scheme follows config.tls, so the URL matches whatever transport the client
            // chose.
            val url = "${if (config.tls) "wss" else "ws"}://127.0.0.1:${tv.port}/api/v2/channels/samsung.remote.control?name=eA=="
            runBlocking {
                socket.open(url)
                socket.close()
                socket.open(url)
                assertTrue("ms.channel.connect" in socket.receive())
            }
            socket.close()
        } finally {
            client.close()
        }
    }

    @Test
    fun lgRegistersReadsAndControls() = LgStandIn().use { tv ->
        val config = TvConfiguration("127.0.0.1", protocol = Protocol.LG, port = tv.port)
        val client = app.adapter(config)
        try {
            runBlocking {
                val snapshot = client.inspect(config)
                assertEquals("OLED55STANDIN", snapshot.model)
                assertEquals(3, snapshot.apps.size)
                // LG registration during inspect stores the client key in config.secret.
                assertTrue(config.secret.isNotBlank())
                client.execute(config, snapshot, TvAction.Volume(30))
                assertEquals(30, client.status(config).volume?.value)
                client.execute(config, snapshot, TvAction.Key("Home"))
            }
            waitFor { "button HOME" in tv.received }
        } finally {
            client.close()
        }
    }
}
