package zalvadex.tvremote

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
                val snapshot = client.inspect(config)
                assertEquals("ZalvaDex StandIn 4K", snapshot.model)
                assertEquals(TvVolume(12, 0, 100, false), snapshot.status.volume)
                client.execute(config, snapshot, TvAction.Key("VolumeUp"))
                waitFor { runBlocking { client.status(config) }.volume?.value == 13 }
                val refused = runCatching { client.execute(config, snapshot, TvAction.AppLink("not a link")) }.exceptionOrNull()
                assertEquals("请输入完整应用链接", (refused as IllegalArgumentException).message)
            }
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
                assertTrue(config.secret.isNotBlank())
                client.execute(config, snapshot, TvAction.Key("Home"))
            }
            waitFor { tv.received.any { it.startsWith("key KEY_HOME") } }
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
