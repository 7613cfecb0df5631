/*
 * Checks the licence rules with RSA keys generated in the test and a fixed clock:
 * LicenseVerifier's refusal messages, DeviceIds matching, SignedToken refusing altered or foreign
 * tokens, the Entitlements trial lifecycle, and a stored code signed by another key. Codes come
 * from code(), which signs base claims with the private key and checks them against the matching
 * public key.
 */
package zalvadex.license

import java.security.KeyPairGenerator
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class LicenseRulesTest {
    /**
     * Created for each test instance, so every test signs with a new 2048-bit pair.
     */
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    private val now = 1_700_000_000_000L
    private val day = 86_400_000L

    /**
     * Later pairs replace base claims with the same key, so code("type" to "trial") keeps app, id
     * and expiry but changes only the type.
     */
    private fun code(vararg changes: Pair<String, String>) =
        SignedToken.sign(mapOf("type" to "license", "app" to "zalvadex.tvremote", "id" to "L1", "expires" to (now + day).toString()) + changes, keys.private)

    @Test
    fun licenceVerifierRefusesWrongTypeAppAndExpiry() {
        assertEquals("L1", LicenseVerifier.verify(code(), keys.public, "zalvadex.tvremote", now)["id"])
        // Returns the message of the thrown exception; assertThrows also accepts subclasses of
        // RuntimeException.
        fun refusal(code: String, at: Long = now) = assertThrows(RuntimeException::class.java) { LicenseVerifier.verify(code, keys.public, "zalvadex.tvremote", at) }.message
        assertEquals("这不是激活码", refusal(code("type" to "trial")))
        assertEquals("激活码不属于此应用", refusal(code("app" to "other.app")))
        // The code expires at now + day and is checked at that same instant, so an expiry equal to
        // the check time is refused.
        assertEquals("激活码已过期", refusal(code(), now + day))
        // An empty id counts as a missing field.
        assertEquals("凭证缺少字段：id", refusal(code("id" to "")))
        // Strings with characters outside the token alphabet, such as * or a newline, are refused
        // as malformed before any signature check.
        assertEquals("凭证格式无效", refusal("abc.d*ef"))
        assertEquals("凭证格式无效", refusal("abc.d\nef"))
    }

    @Test
    fun deviceIdsMatchEveryFormOfOneDeviceOnly() {
        val legacy = "3f2a9c0d8e7b6a5f4e3d2c1b0a998877"
        // The long id, its short form, its display form and the lowercased display form must all
        // match one another.
        assertTrue(DeviceIds.same(legacy, DeviceIds.shortId(legacy)))
        assertTrue(DeviceIds.same(DeviceIds.display(legacy), legacy))
        assertTrue(DeviceIds.same(DeviceIds.display(legacy).lowercase(), DeviceIds.shortId(legacy)))
        assertFalse(DeviceIds.same(legacy, DeviceIds.display("another-device")))
        // Empty or blank ids never match, not even each other.
        assertFalse(DeviceIds.same("", ""))
        assertFalse(DeviceIds.same(legacy, " "))
    }

    @Test
    fun tamperedOrForeignTokensAreRefused() {
        val token = code()
        val (body, signature) = token.split(".")
        // Changes only the id in the decoded JSON body and keeps the old signature, so the check
        // must fail on the signature.
        val json = String(Base64.getUrlDecoder().decode(body)).replace("\"L1\"", "\"L2\"")
        val forged = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray()) + "." + signature
        assertThrows(SecurityException::class.java) { SignedToken.verify(forged, keys.public) }
        val other = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        // A genuine token is refused too when it is checked against another key.
        assertThrows(SecurityException::class.java) { SignedToken.verify(token, other.public) }
    }

    @Test
    fun trialRunsOutAndStaysExpired() {
        val engine = Entitlements("zalvadex.tvremote", "device-1", keys.public, 7, Entitlements.State(), false)
        assertEquals(Entitlements.Status.NOT_ACTIVATED, engine.access(now).status)
        val trial = engine.startTrial(now)
        assertEquals(Entitlements.Status.TRIAL, trial.status)
        // A trial started at now with 7 days runs until now + 7 days.
        assertEquals(now + 7 * day, trial.expiresAt)
        assertEquals(6 * day, engine.trialRemaining(now + day))
        // At exactly the expiry instant access is no longer allowed.
        assertFalse(engine.access(now + 7 * day).allowed)
        // Neither a second start nor a clock set back brings the trial back.
        assertEquals(Entitlements.Status.EXPIRED, engine.startTrial(now + 8 * day).status)
        assertEquals(Entitlements.Status.EXPIRED, engine.access(now).status)
    }

    @Test
    fun foreignCodeLeavesTheInstallNotActivated() {
        val foreign = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        // The stored code has the right claims and device but a foreign signature.
        val state = Entitlements.State().apply { code = SignedToken.sign(mapOf("type" to "license", "app" to "zalvadex.tvremote", "id" to "L9", "expires" to (now + day).toString()), foreign.private); device = "device-1" }
        val engine = Entitlements("zalvadex.tvremote", "device-1", keys.public, 7, state, false)
        // Loading that state must not activate the install, and activating it directly throws.
        assertEquals(Entitlements.Status.NOT_ACTIVATED, engine.access(now).status)
        assertThrows(SecurityException::class.java) { engine.activateOffline(state.code, now) }
    }
}
