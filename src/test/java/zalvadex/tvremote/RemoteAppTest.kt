/*
 * Tests the state RemoteApp keeps for the whole app: licence readiness, saved TV profiles and the
 * current selection, removal of a profile, and favourites. RemoteApp finishes its work off the
 * calling thread and delivers the results on the main looper. Each test therefore waits with
 * waitFor, which idles that looper, before it reads loaded, busy, profiles or sdk. All tests drive
 * the single Robolectric application through save, select, remove and favorite.
 */
package zalvadex.tvremote

import android.content.Context
import java.security.KeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import zalvadex.stubs.StandInRunner

@RunWith(StandInRunner::class)
class RemoteAppTest {
    private val app = RuntimeEnvironment.getApplication() as RemoteApp

    @Test
    fun remoteActionsWaitForTheLicenceClient() {
        // The licence client is created on the IO thread and published on the main looper, which
        // has not run yet.
        app.wake()
        assertEquals("授权准备中，请稍候", app.message)
        // wake leaves the app idle with a waiting message instead of starting a remote action.
        assertFalse(app.busy)
    }

    @Test
    fun savedTvsAndSelectionAreRestoredEncryptedAtStart() {
        waitFor { app.loaded && app.sdk != null }
        // runCatching captures the exception that save throws for an address outside the local
        // ranges, so its message can be checked instead of failing the test.
        val bad = runCatching { app.save(TvConfiguration("8.8.8.8", secret = "0000")) }.exceptionOrNull()
        assertEquals("请输入电视的局域网 IPv4 地址", bad?.message)
        val first = save(TvConfiguration("192.168.1.20", secret = "0000", name = "客厅"))
        save(TvConfiguration("192.168.1.21", secret = "0000", name = "卧室"))
        app.select(first.id)
        val stored = app.getSharedPreferences("televisions", Context.MODE_PRIVATE).getString("profiles", "")!!
        // The room name is absent from the stored preference text, which shows that profiles are
        // not written as plain text.
        assertFalse(stored.contains("客厅"))

        val old = app.sdk!!
        // Closing the old licence client and calling onCreate again acts as a restart. The wait
        // uses an identity check (!==) so it only passes once a new client object has replaced the
        // old one.
        old.close()
        app.onCreate()
        waitFor { app.loaded && app.sdk !== old }
        assertEquals("选择连接，开始遥控。", app.message)
        assertEquals(listOf("客厅", "卧室"), app.profiles.map { it.name })
        // Both the save order and the selected profile must come back from storage.
        assertEquals(first.id, app.selected?.id)
    }

    @Test
    fun removingTheSelectedTvForgetsItsIdentity() {
        waitFor { app.loaded }
        val kept = save(TvConfiguration("192.168.1.20", secret = "0000"))
        val removed = save(TvConfiguration("192.168.1.30", protocol = Protocol.ANDROID))
        // Saving an ANDROID profile creates a vault identity for it, which the AndroidKeyStore
        // holds under the alias checked at the end.
        assertNotNull(app.vault.identity(removed.id))
        // remove takes no id and acts on the current selection. The test relies on save having
        // selected the profile saved last, and it expects kept to become selected afterwards.
        app.remove()
        waitFor { !app.busy }
        assertEquals(listOf(kept.id), app.profiles.map { it.id })
        assertEquals(kept.id, app.selected?.id)
        assertFalse(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias("zalvadex-tv-${removed.id}"))
    }

    @Test
    fun favouritesToggleAndStayWithTheProfile() {
        waitFor { app.loaded }
        save(TvConfiguration("192.168.1.20", secret = "0000"))
        app.favorite("com.example.video")
        app.favorite("com.example.music")
        app.favorite("com.example.video")
        // Each call toggles its package: video is added, music is added, then video is removed
        // again, which leaves only music. The wait reloads a fresh Vault because the favourites
        // are saved in the background.
        waitFor { Vault(app).load().single().extra["favorites"]?.contains("music") == true }
        assertEquals(setOf("com.example.music"), app.favorites())
        assertTrue(Vault(app).load().single().extra["favorites"]!!.contains("com.example.music"))
    }

    /**
     * Saves and waits until the app is no longer busy, then returns the same object, whose id the
     * callers use.
     */
    private fun save(configuration: TvConfiguration): TvConfiguration {
        app.save(configuration)
        waitFor { !app.busy }
        return configuration
    }
}
