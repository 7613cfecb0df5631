/*
 * Checks that TvDigest builds an MD5 Digest header for qop=auth and refuses other algorithms or
 * auth-int only, and that TvXml refuses documents carrying a DTD or entity declaration but reads a
 * value from a namespaced envelope.
 */
package zalvadex.tvremote

import java.security.MessageDigest
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import zalvadex.stubs.StandInRunner

@RunWith(StandInRunner::class)
class DigestAndXmlRulesTest {
    /**
     * Lowercase hex MD5, matching the form used in the expected header.
     */
    private fun md5(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    @Test
    fun digestAnswersQopAuthWithMd5AndRefusesOtherAlgorithms() {
        val request = Request.Builder().url("https://127.0.0.1:1926/6/audio/volume?x=1").post(ByteArray(0).toRequestBody()).build()
        // The challenge offers "auth-int, auth"; auth is chosen, with nonce count 00000001 and the
        // given cnonce c0.
        val header = TvDigest.header("Digest realm=\"tv\", nonce=\"n0\", qop=\"auth-int, auth\", opaque=\"op\"", request, "dev-1", "key", "c0")
        // HA1 = md5("dev-1:tv:key"), HA2 = md5 of the method and path with its query, and the
        // response hashes HA1, nonce, nc, cnonce, qop and HA2 joined by colons.
        val expected = md5("${md5("dev-1:tv:key")}:n0:00000001:c0:auth:${md5("POST:/6/audio/volume?x=1")}")
        assertEquals("Digest username=\"dev-1\", realm=\"tv\", nonce=\"n0\", uri=\"/6/audio/volume?x=1\", response=\"$expected\", " +
            "opaque=\"op\", algorithm=MD5, qop=auth, nc=00000001, cnonce=\"c0\"", header)
        // A challenge naming SHA-512 is refused, and so is one offering only auth-int.
        assertThrows(TvException::class.java) { TvDigest.header("Digest realm=\"tv\", nonce=\"n0\", algorithm=SHA-512", request, "dev-1", "key") }
        assertThrows(TvException::class.java) { TvDigest.header("Digest realm=\"tv\", nonce=\"n0\", qop=\"auth-int\"", request, "dev-1", "key") }
    }

    @Test
    fun xmlWithDtdOrEntityIsRefused() {
        // A DOCTYPE with an external entity, a spaced doctype declaration and an entity
        // declaration inside an element must all be refused.
        for (text in listOf("<!DOCTYPE r [<!ENTITY x SYSTEM \"file:///etc/passwd\">]><r>&x;</r>", "<?xml version=\"1.0\"?><! doctype r><r/>", "<r><!ENTITY x \"y\"></r>")) {
            assertThrows(IllegalArgumentException::class.java) { TvXml.value(text, "r") }
        }
        // The element is found by its name inside the namespaced envelope.
        assertEquals("7", TvXml.value("<s:Envelope xmlns:s=\"urn:x\"><s:Body><CurrentVolume>7</CurrentVolume></s:Body></s:Envelope>", "CurrentVolume"))
    }
}
