package zalvadex.tvremote

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import zalvadex.stubs.RokuStandIn
import zalvadex.stubs.StandInRunner

@RunWith(StandInRunner::class)
class MainActivityTest {
    @Test
    fun savesConnectsAndPressesKeyFromTheScreen() {
        RokuStandIn().use { roku ->
            val app = RuntimeEnvironment.getApplication() as RemoteApp
            val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
            val activity = screen.get()
            waitFor { app.loaded && app.sdk != null }
            view(activity, Protocol.ROKU.title).performClick()
            assertEquals(Protocol.ROKU.port.toString(), view(activity, "端口").text.toString())
            view(activity, "电视局域网 IP 地址，如 192.168.1.20").text = "8.8.8.8"
            view(activity, "保存设备").performClick()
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
            screen.pause().stop().destroy()
        }
    }

    private fun view(activity: Activity, text: String): TextView =
        find(activity.window.decorView, text) ?: throw AssertionError("no view showing $text")

    /** The first shown TextView (buttons included) whose text or hint is [text]. */
    private fun find(view: View, text: String): TextView? = when {
        view.visibility != View.VISIBLE -> null
        view is TextView && (view.text.toString() == text || view.hint?.toString() == text) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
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
