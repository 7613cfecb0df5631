/*
 * Robolectric tests that use MainActivity through its visible texts. The first saves a Roku
 * profile, connects to RokuStandIn, presses a key and disconnects; the second finds an LG TV
 * through SsdpResponder and fills the form from the result. Views are found by their shown text
 * through view, and each test finishes the activity lifecycle.
 */
package zalvadex.tvremote

import android.app.Activity
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import zalvadex.stubs.RokuStandIn
import zalvadex.stubs.SsdpResponder
import zalvadex.stubs.StandInRunner

@RunWith(StandInRunner::class)
class MainActivityTest {
    @Test
    fun savesConnectsAndPressesKeyFromTheScreen() {
        RokuStandIn().use { roku ->
            val app = RuntimeEnvironment.getApplication() as RemoteApp
            val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
            val activity = screen.get()
            // Waits until profiles are loaded and the SDK exists before clicking anything.
            waitFor { app.loaded && app.sdk != null }
            view(activity, Protocol.ROKU.title).performClick()
            // Choosing Roku fills the port field with the protocol's default port.
            assertEquals(Protocol.ROKU.port.toString(), view(activity, "端口").text.toString())
            view(activity, "电视局域网 IP 地址，如 192.168.1.20").text = "8.8.8.8"
            view(activity, "保存设备").performClick()
            // A public address is refused: the validation message is shown and no profile is
            // saved.
            assertNotNull(find(activity.window.decorView, "请输入电视的局域网 IPv4 地址"))
            assertEquals(emptyList<TvConfiguration>(), app.profiles)

            view(activity, "电视局域网 IP 地址，如 192.168.1.20").text = "127.0.0.1"
            view(activity, "端口").text = roku.port.toString()
            view(activity, "保存设备").performClick()
            waitFor { !app.busy && app.selected != null }
            assertEquals(roku.port, app.selected!!.port)
            view(activity, "连接").performClick()
            waitFor { !app.busy && app.connected }
            view(activity, "上").performClick()
            waitFor { !app.busy && "POST /keypress/Up" in roku.received }
            assertEquals("已发送，请查看电视；如需确认当前状态，可点刷新。", app.message)
            view(activity, "断开").performClick()
            // Disconnecting takes effect at once, with no wait.
            assertEquals(false, app.connected)
            assertEquals("已断开，未完成的操作结果请在电视上核对。", app.message)
            screen.pause().stop().destroy()
        }
    }

    @Test
    fun searchFillsTheFormWithAFoundTv() = SsdpResponder("LG Electronics", "OLED55C3", "客厅电视").use { responder ->
        System.setProperty("zalvadex.ssdp.address", "127.0.0.1")
        System.setProperty("zalvadex.ssdp.port", responder.port.toString())
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            val activity = screen.get()
            view(activity, "搜索局域网电视").performClick()
            // A result shows the friendly name, address and port, and brand with platform; the LG
            // answer is listed on port 3001.
            waitFor { find(activity.window.decorView, "客厅电视 · 127.0.0.1:3001（LG · webOS）") != null }
            view(activity, "客厅电视 · 127.0.0.1:3001（LG · webOS）").performClick()
            assertEquals("127.0.0.1", view(activity, "电视局域网 IP 地址，如 192.168.1.20").text.toString())
            assertEquals("3001", view(activity, "端口").text.toString())
        } finally {
            screen.pause().stop().destroy()
            System.clearProperty("zalvadex.ssdp.address")
            System.clearProperty("zalvadex.ssdp.port")
        }
    }

    /**
     * Throws an AssertionError naming the missing text, so a failed lookup shows which view was
     * absent.
     */
    private fun view(activity: Activity, text: String): TextView =
        find(activity.window.decorView, text) ?: throw AssertionError("no view showing $text")
}
