/*
 * Checks the rules the TV links share: which addresses count as local, how a wrong Android TV PIN
 * is handled, certificate pinning through TvTrust, Proto framing limits, wake packets and SSDP
 * discovery. Wake and discovery read their target address and port from system properties. Those
 * tests point them at a local receiver or responder and clear them in finally, so later tests are
 * not left with the redirect.
 */
package zalvadex.tvremote

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.security.cert.CertificateException
import java.security.interfaces.RSAPublicKey
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking
import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import zalvadex.stubs.AndroidTvStandIn
import zalvadex.stubs.SsdpResponder
import zalvadex.stubs.StandInRunner
import zalvadex.stubs.WakeReceiver

/** The rules the TV links rest on: addresses, pairing, pinning, framing, wake and discovery. */
@RunWith(StandInRunner::class)
class TvLinkRulesTest {
    /**
     * A getter, so the application is fetched again on every use.
     */
    private val app get() = RuntimeEnvironment.getApplication() as RemoteApp

    @Test
    fun lanAddressAcceptsOnlyLocalDottedIpv4() {
        // Accepted: the private 10, 172.16 to 172.31 and 192.168 ranges, link-local 169.254, and
        // loopback.
        listOf("10.0.0.1", "172.16.5.4", "172.31.255.255", "192.168.1.20", "169.254.1.1", "127.0.0.1").forEach { assertTrue(it, LanAddress.valid(it)) }
        // Refused: public addresses, addresses just outside each range (172.32, 192.169, 169.253),
        // an octet above 255, too few or too many parts, leading zeros, non-digits, the empty
        // string, host names and IPv6.
        listOf("8.8.8.8", "172.32.0.1", "192.169.1.1", "169.253.1.1", "192.168.1.256", "192.168.1", "192.168.1.1.1",
            "192.168.01.2", "010.0.0.1", "192.168.1.x", "", "localhost", "::1").forEach { assertFalse(it, LanAddress.valid(it)) }
    }

    @Test
    fun wrongAndroidTvPinIsRefusedAndCanBeRetried() = AndroidTvStandIn().use { tv ->
        val config = TvConfiguration("127.0.0.1", protocol = Protocol.ANDROID, port = tv.port)
        val client = app.adapter(config)
        try {
            runBlocking {
                client.beginPairing(config)
                // A wrong PIN that passes the client's own first-byte check, so the TV judges it.
                val mine = app.vault.identity(config.id).certificate.publicKey as RSAPublicKey
                // Tries tails from 0000 to FFFF. For each tail it takes the first byte of
                // pairingSecret, computed from both public keys and the tail, and writes it as two
                // hex digits in front of the tail. If that byte were 0xA7, the tail 0000 would
                // give "A70000". The first candidate that is not the real PIN is used.
                val wrong = (0..0xffff).asSequence().map { "%04X".format(it) }.map { tail ->
                    "%02X".format(AndroidTvClient.pairingSecret(mine, tv.certificate.publicKey as RSAPublicKey, "00$tail")[0].toInt() and 0xff) + tail
                }.first { it != tv.pin }
                // A nested runBlocking is needed because the assertThrows lambda is not a suspend
                // function.
                val refused = assertThrows(TvException::class.java) { runBlocking { client.finishPairing(config, wrong) } }
                assertEquals("电视配对未通过，请重新发起配对", refused.displayMessage)
                // The paired flag in config.extra stays unset after the refusal and becomes "true"
                // only after the right PIN.
                assertEquals(null, config.extra["paired"])
                client.finishPairing(config, tv.pin)
                assertEquals("true", config.extra["paired"])
            }
            assertTrue("pair secret refused" in tv.received && "pair secret accepted" in tv.received)
        } finally {
            client.close()
        }
    }

    @Test
    fun changedCertificateIsRefused() {
        val known = HeldCertificate.Builder().build().certificate
        val config = TvConfiguration("192.168.1.30", protocol = Protocol.SAMSUNG)
        // The first TvTrust sees the certificate, and approve records it for this config.
        TvTrust(config).apply { checkServerTrusted(arrayOf(known), "RSA"); approve() }
        // A new TvTrust for the same config accepts the same certificate, so the approval is kept
        // with the config and not in the TvTrust object.
        TvTrust(config).checkServerTrusted(arrayOf(known), "RSA")
        val changed = assertThrows(CertificateException::class.java) {
            // Any other certificate for an approved config is refused with a message asking the
            // user to check the device and pair again.
            TvTrust(config).checkServerTrusted(arrayOf(HeldCertificate.Builder().build().certificate), "RSA")
        }
        assertEquals("电视证书已改变，请核对设备后删除并重新配对", changed.message)
    }

    @Test
    fun protoFramesRoundTripAndRefusesBadFrames() {
        val out = ByteArrayOutputStream()
        // Each pair is a field number and a value: a number, a string and a nested message. write
        // puts the encoded message out as one frame.
        Proto.write(out, Proto.encode(1 to 300, 2 to "音量", 3 to Proto.encode(1 to 7)))
        val message = Proto.parse(Proto.frame(ByteArrayInputStream(out.toByteArray())))
        assertEquals(300L, message.number(1))
        assertEquals("音量", message.text(2))
        assertEquals(7L, message.message(3).number(1))
        val bytes = out.toByteArray()
        // A frame missing its last byte ends the stream early, which gives EOFException.
        assertThrows(EOFException::class.java) { Proto.frame(ByteArrayInputStream(bytes.copyOf(bytes.size - 1))) }
        // A length prefix of 1_048_577 (0x100001) is over the limit.
        assertThrows(IOException::class.java) { Proto.frame(ByteArrayInputStream(byteArrayOf(0x81.toByte(), 0x80.toByte(), 0x40))) }
        // 0x12 is field 2 with the length-delimited wire type. It announces 5 bytes, but only one
        // follows, so parse throws.
        assertThrows(IllegalArgumentException::class.java) { Proto.parse(byteArrayOf(0x12, 0x05, 0x61)) }
    }

    @Test
    fun wakePacketCarriesTheMac() = WakeReceiver().use { receiver ->
        System.setProperty("zalvadex.wake.address", "127.0.0.1")
        System.setProperty("zalvadex.wake.port", receiver.port.toString())
        try {
            // The MAC is given in upper case with dashes.
            runBlocking { wakeTv(TvConfiguration("192.168.1.40", mac = "A4-5E-60-0B-1C-2D", protocol = Protocol.ROKU)) }
            waitFor { receiver.received.size == 3 }
            // Three packets are expected, and each one carries the same MAC, read back by the
            // receiver as lower-case hex separated by colons.
            assertEquals(List(3) { "a4:5e:60:0b:1c:2d" }, receiver.received)
            val bad = assertThrows(TvException::class.java) {
                // A MAC with only five groups is refused, and the message asks the user to fill in
                // the MAC and enable network wake.
                runBlocking { wakeTv(TvConfiguration("192.168.1.40", mac = "A4:5E:60:0B:1C", protocol = Protocol.ROKU)) }
            }
            assertEquals("请在设备设置填写电视 MAC，并开启电视的网络唤醒", bad.displayMessage)
        } finally {
            System.clearProperty("zalvadex.wake.address")
            System.clearProperty("zalvadex.wake.port")
        }
    }

    @Test
    fun discoveryFindsTheSsdpDevice() = SsdpResponder("LG Electronics", "OLED55C3", "客厅电视").use { responder ->
        System.setProperty("zalvadex.ssdp.address", "127.0.0.1")
        System.setProperty("zalvadex.ssdp.port", responder.port.toString())
        // An AtomicReference holds the latest list because the discovery callback and the polling
        // loop may run on different threads.
        val found = AtomicReference<List<FoundTv>>(emptyList())
        val discovery = Discovery(app, { found.set(it) })
        try {
            discovery.start()
            waitFor { found.get().isNotEmpty() }
            // The responder's details must become an LG entry on port 3001, named by the device's
            // friendly name.
            assertEquals(listOf(FoundTv("127.0.0.1", 3001, Protocol.LG, "客厅电视")), found.get())
        } finally {
            // Discovery is closed before the properties are cleared, so it never falls back to the
            // normal address while still running.
            discovery.close()
            System.clearProperty("zalvadex.ssdp.address")
            System.clearProperty("zalvadex.ssdp.port")
        }
    }
}
