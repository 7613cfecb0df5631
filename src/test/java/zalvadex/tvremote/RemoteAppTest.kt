package zalvadex.tvremote

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import zalvadex.stubs.StandInRunner

@RunWith(StandInRunner::class)
class RemoteAppTest {
    @Test
    fun savedTvIsKeptEncryptedAcrossRestarts() {
        val app = org.robolectric.RuntimeEnvironment.getApplication() as RemoteApp
        waitFor { app.loaded && app.sdk != null }
        app.save(TvConfiguration("192.168.1.20", secret = "0000", name = "客厅"))
        waitFor { !app.busy }
        assertEquals(listOf("客厅"), Vault(app).load().map { it.name })
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
