/*
 * Tests the Sony client against SonyStandIn, which is created with the pre-shared key "0815". The
 * config carries the same key and is built without a protocol argument. JUnit creates a new
 * instance of the class for each test, so every test gets its own server, port, config and client,
 * and @After closes the client before the server. Most tests call inspect first and pass the
 * resulting snapshot to execute, because execute relies on it for key codes and setting ranges.
 * The final test changes config.secret to check that a wrong key is refused.
 */
package zalvadex.tvremote

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import zalvadex.stubs.SonyStandIn
import zalvadex.stubs.StandInRunner

@RunWith(StandInRunner::class)
class SonyTvClientTest {
    private val standIn = SonyStandIn("0815")
    private val app = RuntimeEnvironment.getApplication() as RemoteApp
    /**
     * The secret matches the key the server was built with. wrongPreSharedKeyIsRefused changes it
     * on this instance only.
     */
    private val config = TvConfiguration("127.0.0.1", secret = "0815", port = standIn.port)
    private val gateway = app.adapter(config)

    @After
    fun close() {
        gateway.close()
        standIn.close()
    }

    @Test
    fun connectReadsModelKeysSettingsAndStatus() = runBlocking {
        val snapshot = gateway.inspect(config)
        assertEquals("KD-55X85J", snapshot.model)
        assertEquals("10:4f:a8:00:12:34", snapshot.mac)
        assertEquals(emptyList<String>(), snapshot.unavailable)
        // The first argument names the service and the second the method the TV listed for it.
        assertTrue(snapshot.supports("audio", "setAudioVolume"))
        assertEquals("电源与画面", snapshot.keys.first { it.name == "TvPower" }.group)
        assertEquals(TvStatus("active", TvVolume(25, 0, 100, false), "extInput:hdmi?port=1", "standard", false), snapshot.status)
        val brightness = snapshot.settings.first { it.target == "brightness" }
        // The brightness value comes back as the string "25", while its bounds are the integers 0
        // and 50. The mixed list compares each one with its own type.
        assertEquals(listOf("25", 0, 50), listOf(brightness.value, brightness.min, brightness.max))
        assertEquals(listOf("speaker", "hdmi", "speaker_hdmi"), snapshot.settings.first { it.target == "outputTerminal" }.choices)
        assertEquals(listOf("HDMI 1", "HDMI 2", "HDMI 3"), snapshot.inputs.map { it.title })
    }

    @Test
    fun keyGoesByItsIrccCode() = runBlocking {
        val snapshot = gateway.inspect(config)
        gateway.execute(config, snapshot, TvAction.Key("Home"))
        // The IRCC code is taken from the snapshot's key list, so the test checks whatever code
        // the TV itself advertised for Home.
        val code = snapshot.keys.first { it.name == "Home" }.code
        // last() works because the key is the most recent request the client sent.
        assertTrue(standIn.received.last().startsWith("IRCC $code"))
        assertEquals("Home", standIn.lastKey)
    }

    @Test
    fun volumeShowsInTheNextStatus() = runBlocking {
        gateway.execute(config, gateway.inspect(config), TvAction.Volume(40))
        assertEquals(40, gateway.status(config).volume?.value)
    }

    @Test
    fun settingIsSentOnlyWhenItsRangeAcceptsIt() = runBlocking {
        val snapshot = gateway.inspect(config)
        // A setting is addressed as service/getter/target, and the status read afterwards must
        // show the new picture mode.
        gateway.execute(config, snapshot, TvAction.Setting("video/getPictureQualitySettings/pictureMode", "cinema"))
        assertEquals("cinema", gateway.status(config).pictureMode)
        // Brightness allows at most 50, so 51 must be refused. The request count taken before and
        // after shows that nothing was sent to the TV.
        val sent = standIn.received.size
        assertThrows(TvException::class.java) {
            runBlocking { gateway.execute(config, snapshot, TvAction.Setting("video/getPictureQualitySettings/brightness", "51")) }
        }
        assertEquals(sent, standIn.received.size)
    }

    @Test
    fun maintenanceActionsReachTheTv() = runBlocking {
        val snapshot = gateway.inspect(config)
        // The four maintenance actions run one after another against the same snapshot.
        listOf(TvAction.Wol(true), TvAction.PowerSaving("low"), TvAction.TerminateApps, TvAction.Reboot).forEach { gateway.execute(config, snapshot, it) }
        assertEquals(true, gateway.status(config).wol)
        // Each entry is the start of a request line the TV must have logged, including the JSON
        // parameters for the power saving mode.
        listOf("system/setPowerSavingMode [{\"mode\":\"low\"}]", "appControl/terminateApps", "system/requestReboot")
            .forEach { sent -> assertTrue(sent, standIn.received.any { it.startsWith(sent) }) }
    }

    @Test
    fun wrongPreSharedKeyIsRefused() {
        // Changing one digit of the key is enough to make inspect fail with the access refusal
        // message.
        config.secret = "0816"
        val error = assertThrows(TvException::class.java) { runBlocking { gateway.inspect(config) } }
        assertEquals("电视拒绝访问，请检查 IP 控制和预共享密钥。", error.message)
    }
}
