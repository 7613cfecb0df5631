/*
 * Drives the Roku client over ECP against RokuStandIn on a local port, with no pairing and no
 * secret. A single test reads a snapshot and checks the model, power state, apps and inputs. It
 * then sends a key, text that includes non-ASCII characters, and power off, and confirms that the
 * TV reports standby. It ends by checking that a key or app missing from the snapshot is refused
 * with a message.
 */
package zalvadex.tvremote

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import zalvadex.stubs.RokuStandIn
import zalvadex.stubs.StandInRunner

@RunWith(StandInRunner::class)
class RokuClientTest {
    @Test
    fun inspectsAndSendsThroughEcp() = runBlocking {
        RokuStandIn("Roku 客厅").use { roku ->
            val app = RuntimeEnvironment.getApplication() as RemoteApp
            val config = TvConfiguration(address = "127.0.0.1", port = roku.port, protocol = Protocol.ROKU)
            val client = app.adapter(config)
            val snapshot = client.inspect(config)
            assertEquals("Roku 客厅", snapshot.model)
            assertEquals("active", snapshot.status.power)
            assertEquals(listOf("12", "837"), snapshot.apps.map { it.uri })
            assertEquals(listOf("tvinput.hdmi1"), snapshot.inputs.map { it.uri })
            // The client's key name Confirm has to go out as the Roku keypress Select, which the
            // next assertion finds in the received log.
            client.execute(config, snapshot, TvAction.Key("Confirm"))
            // Text that mixes ASCII and a Chinese character must arrive on the TV unchanged.
            client.execute(config, snapshot, TvAction.Text("hi 你"))
            client.execute(config, snapshot, TvAction.Power(false))
            assertTrue("POST /keypress/Select" in roku.received)
            assertEquals("hi 你", roku.text)
            assertEquals("standby", client.status(config).power)
            // Keys and apps the TV did not list are refused before anything is sent.
            assertEquals("此设备不支持该按键", assertThrows(TvException::class.java) { runBlocking { client.execute(config, snapshot, TvAction.Key("Netflix")) } }.message)
            // The snapshot listed only the apps 12 and 837, so launching 999 fails and the user is
            // asked to refresh the app list.
            assertEquals("请刷新应用列表", assertThrows(TvException::class.java) { runBlocking { client.execute(config, snapshot, TvAction.Launch("999")) } }.message)
            client.close()
        }
    }
}
