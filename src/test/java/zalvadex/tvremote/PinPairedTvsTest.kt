/*
 * Runs the PIN-paired protocols (Philips, Panasonic and Vizio) through the client that app.adapter
 * builds, each against a local TV server that listens on tv.port and exposes its PIN. The paired
 * helper begins pairing, which must report true, and then finishes it with the TV's own PIN.
 * Finishing stores the pairing secret in config.secret, so every later call on that config is
 * authenticated by it. Each test reads a snapshot with inspect, acts through execute with that
 * snapshot, and reads status again. It checks both what the client reports and the raw requests
 * the TV recorded in received. The client is closed inside the try, and the TV is closed in
 * finally so its port is released even when an assertion fails.
 */
package zalvadex.tvremote

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import zalvadex.stubs.PanasonicStandIn
import zalvadex.stubs.PhilipsStandIn
import zalvadex.stubs.StandInRunner
import zalvadex.stubs.VizioStandIn

@RunWith(StandInRunner::class)
class PinPairedTvsTest {
    private val app = RuntimeEnvironment.getApplication() as RemoteApp

    /**
     * Returns the same adapter it paired. runBlocking is needed because beginPairing and
     * finishPairing are called as suspend functions, and the assertion checks that the TV accepted
     * the start of pairing.
     */
    private fun paired(config: TvConfiguration, pin: String) = app.adapter(config).also {
        runBlocking { assertTrue(it.beginPairing(config)); it.finishPairing(config, pin) }
    }

    @Test
    fun philipsPairsReadsAndSetsVolume() {
        val tv = PhilipsStandIn()
        try {
            val config = TvConfiguration("127.0.0.1", protocol = Protocol.PHILIPS, port = tv.port, tls = true)
            val client = paired(config, tv.pin)
            runBlocking {
                val snapshot = client.inspect(config)
                assertEquals("Philips 客厅", snapshot.model)
                assertEquals(listOf("hdmi1", "hdmi2", "tv"), snapshot.inputs.map { it.uri })
                assertEquals(listOf("视频", "音乐"), snapshot.apps.map { it.title })
                // The action is run against the snapshot just read. The following status call must
                // then show the new value, and the TV's log must show the request that set it.
                client.execute(config, snapshot, TvAction.Volume(30))
                assertEquals(TvVolume(30, 0, 60, false), client.status(config).volume)
            }
            // Checks the wire format and not only the effect: the volume travels as a JSON body
            // whose current field is 30.
            assertTrue(tv.received.any { it.startsWith("POST /6/audio/volume {\"current\":30") })
            // A stale auth key gets one Digest answer, then the refusal.
            config.secret = "0".repeat(32)
            // assertThrows returns the thrown TvException, so its user-facing displayMessage can
            // be compared directly.
            assertEquals("电视拒绝访问，请检查 IP 控制和预共享密钥。", assertThrows(TvException::class.java) { runBlocking { client.status(config) } }.displayMessage)
            client.close()
        } finally {
            tv.close()
        }
    }

    @Test
    fun panasonicPairsOpensSessionAndSendsEncryptedKey() {
        val tv = PanasonicStandIn()
        try {
            val config = TvConfiguration("127.0.0.1", protocol = Protocol.PANASONIC, port = tv.port, tls = false)
            val client = paired(config, tv.pin)
            runBlocking {
                val snapshot = client.inspect(config)
                assertEquals(TvVolume(20, 0, 100, false), snapshot.status.volume)
                // VolumeUp is expected to move the volume by exactly one step, from the 20 read in
                // the snapshot to 21 in the next status.
                client.execute(config, snapshot, TvAction.Key("VolumeUp"))
                assertEquals(21, client.status(config).volume?.value)
            }
            // The TV records the key under its own code, so the client has to translate VolumeUp
            // to VOLUP before sending.
            assertEquals("VOLUP", tv.lastKey)
            // After pairing, the key is sent inside an encrypted command and not as a plain key
            // request.
            assertTrue(tv.received.any { "X_EncryptedCommand" in it })
            client.close()
        } finally {
            tv.close()
        }
    }

    @Test
    fun vizioPairsReadsPowerAndTurnsOff() {
        val tv = VizioStandIn()
        try {
            val config = TvConfiguration("127.0.0.1", protocol = Protocol.VIZIO, port = tv.port, tls = true)
            val client = paired(config, tv.pin)
            runBlocking {
                val snapshot = client.inspect(config)
                assertEquals("active", snapshot.status.power)
                client.execute(config, snapshot, TvAction.Power(false))
                assertEquals("standby", client.status(config).power)
            }
            // The expected prefix is built from config.secret after pairing, so this proves that
            // Vizio key commands carry the stored pairing secret in the AUTH field.
            assertTrue(tv.received.any { it.startsWith("PUT /key_command/ AUTH=${config.secret} ") })
            client.close()
        } finally {
            tv.close()
        }
    }

    /** Each protocol refuses a wrong PIN its own way; the same pairing then takes the right one. */
    @Test
    fun wrongPinIsRefusedAndRightPinThenPairs() {
        val philips = PhilipsStandIn()
        val panasonic = PanasonicStandIn()
        val vizio = VizioStandIn()
        try {
            // One loop covers all three protocols with the same steps, and only the port, PIN and
            // default TLS setting differ. All three TVs are started before the loop and closed
            // together in finally.
            for ((protocol, port, pin) in listOf(Triple(Protocol.PHILIPS, philips.port, philips.pin),
                    Triple(Protocol.PANASONIC, panasonic.port, panasonic.pin), Triple(Protocol.VIZIO, vizio.port, vizio.pin))) {
                val config = TvConfiguration("127.0.0.1", protocol = protocol, port = port, tls = protocol.tls)
                val client = app.adapter(config)
                runBlocking {
                    client.beginPairing(config)
                    try {
                        // The wrong PIN adds one to each digit modulo 10, so "1234" becomes "2345"
                        // and a 9 wraps to 0. Every digit therefore differs from the right PIN.
                        client.finishPairing(config, pin.map { '0' + (it - '0' + 1) % 10 }.joinToString(""))
                        fail("$protocol took a wrong PIN")
                    } catch (expected: TvException) {
                    }
                    // A refused PIN must leave no secret behind. The same begun pairing must then
                    // accept the right PIN without calling beginPairing again.
                    assertEquals("", config.secret)
                    client.finishPairing(config, pin)
                    assertTrue(config.secret.isNotEmpty())
                    // A successful inspect shows that the secret stored by the second attempt is
                    // the one the TV accepts.
                    client.inspect(config)
                }
                client.close()
            }
        } finally {
            philips.close()
            panasonic.close()
            vizio.close()
        }
    }
}
