package zalvadex.sdk

import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import zalvadex.license.Entitlements
import zalvadex.license.SignedToken
import zalvadex.stubs.LicenseServerStandIn
import zalvadex.stubs.StandInRunner
import zalvadex.tvremote.RemoteApp
import zalvadex.tvremote.find
import zalvadex.tvremote.waitFor

@RunWith(StandInRunner::class)
class ZalvaDexClientTest {
    private val app = RuntimeEnvironment.getApplication() as RemoteApp
    private val server = LicenseServerStandIn()
    /**
     * The 7 matches the seven-day span the trial test checks.
     */
    private val client = ZalvaDexClient(app, ZalvaDexClient.Config(server.baseUrl, app.packageName, server.publicKey, 7, true))

    @After
    fun close() {
        client.close()
        server.close()
    }

    @Test
    fun trialStartsLocallyWhenTheServiceRefuses() {
        // The service answers 403, but the trial is still recorded on the device.
        val refused = failure<Entitlements.Access> { client.synchronizeTrial(it) }
        assertEquals("服务暂时无法处理请求（403）", refused.message)
        // The engine runs free until a policy receipt says otherwise; the trial is still kept.
        val trial = client.trialInfo
        assertTrue(trial.startedAt > 0)
        assertEquals(7 * 86_400_000L, trial.expiresAt - trial.startedAt)
        // A trial the service refused is kept but marked as not verified.
        assertFalse(trial.serverVerified)
    }

    @Test
    fun badCodeIsRefusedBeforeAnyRequest() {
        // A malformed code is refused with the verifier's format message, and the next line checks
        // that no activation request reached the server.
        assertEquals("凭证格式无效", failure<Entitlements.Access> { client.activate("ABCD-1234", it) }.message)
        assertFalse(server.received.any { it.contains("/device/activate") })
    }

    @Test
    fun synchronizeByHandAndAutomaticallyShowsTheRefusal() {
        assertEquals("服务暂时无法处理请求（403）", failure<Entitlements.Access> { client.synchronize(it) }.message)
        // The automatic sync's first tick runs at once.
        assertEquals("服务暂时无法处理请求（403）", failure<Entitlements.Access> { client.startAutomaticSync(it) }.message)
        // One discover request comes from the manual sync and one from the automatic sync's first
        // tick.
        assertEquals(2, server.received.count { it == "POST /api/v1/device/discover" })
    }

    @Test
    fun orderIsCreatedAndStaysUnpaid() {
        val order = success<ZalvaDexClient.Order> { client.createOrder("客厅电视", it) }
        // The created order is also kept as lastOrder, which the query then uses.
        assertEquals(order.id, client.lastOrder.id)
        assertEquals("unpaid", success<JSONObject> { client.queryOrder(client.lastOrder, it) }.getString("status"))
    }

    @Test
    fun updateIsDownloadedCheckedAndHandedToTheInstaller() {
        val update = success<ZalvaDexClient.Update> { client.checkUpdate(client.appVersion(), it) }
        assertEquals(client.appVersion() + 1, update.versionCode)
        val file = success<File> { client.downloadUpdate(update, it) }
        assertEquals(update.bytes, file.length())
        // Both the size and the SHA-256 of the downloaded file must match what the update
        // announced.
        assertEquals(update.sha256, SignedToken.sha256(file.readBytes()))
        val installer = app.packageManager.packageInstaller
        // The installer session appears asynchronously, so the test waits for it.
        waitFor { installer.allSessions.isNotEmpty() }
        server.corrupt = true
        assertEquals("安装包完整性校验失败", failure<File> { client.downloadUpdate(update, it) }.message)
    }

    @Test
    fun licenceCentreShowsTheDeviceId() {
        client.openLicenseCenter()
        // openLicenseCenter starts an activity; the intent it sent is taken from the shadow and
        // used to build the activity.
        val intent = shadowOf(app).nextStartedActivity
        val activity = Robolectric.buildActivity(LicenseCenterActivity::class.java, intent).setup().get()
        assertNotNull(find(activity.window.decorView, client.displayDeviceId, partly = true))
    }

    private fun <T> success(call: (ZalvaDexClient.Callback<T>) -> Unit): T = outcome(call).getOrThrow()

    /**
     * Throws a NullPointerException if the call succeeded, which fails the test.
     */
    private fun <T> failure(call: (ZalvaDexClient.Callback<T>) -> Unit): Throwable = outcome(call).exceptionOrNull()!!

    /**
     * Whichever callback fires first sets result; waitFor polls until then.
     */
    private fun <T> outcome(call: (ZalvaDexClient.Callback<T>) -> Unit): Result<T> {
        var result: Result<T>? = null
        call(object : ZalvaDexClient.Callback<T> {
            override fun onSuccess(value: T) { result = Result.success(value) }
            override fun onError(error: Exception) { result = Result.failure(error) }
        })
        waitFor { result != null }
        return result!!
    }
}
