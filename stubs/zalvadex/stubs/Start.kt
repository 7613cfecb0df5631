/*
 * The start: in place of a phone, runs the app under Robolectric beside the stand-ins. It starts a
 * stand-in TV per protocol, the wake receiver, the SSDP responder and the licence service on
 * 127.0.0.1 (each prints where it listens), points wake and discovery at this machine, launches the
 * launcher screen, prints the texts on it and writes a screenshot to target/start-screen.png.
 * Not part of the test run.
 */
package zalvadex.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import zalvadex.tvremote.MainActivity
import zalvadex.tvremote.RemoteApp

object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore().run(StartScreen::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(StandInRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreen {
    @Test
    fun show() {
        val sony = SonyStandIn("0000")
        val androidTv = AndroidTvStandIn()
        val samsung = SamsungStandIn()
        val lg = LgStandIn()
        val roku = RokuStandIn()
        val philips = PhilipsStandIn()
        val panasonic = PanasonicStandIn()
        val vizio = VizioStandIn()
        val wake = WakeReceiver()
        val ssdp = SsdpResponder("Sony Corporation", "BRAVIA", "客厅电视")
        val licence = LicenseServerStandIn()
        try {
            System.setProperty("zalvadex.wake.address", "127.0.0.1")
            System.setProperty("zalvadex.wake.port", wake.port.toString())
            System.setProperty("zalvadex.ssdp.address", "127.0.0.1")
            System.setProperty("zalvadex.ssdp.port", ssdp.port.toString())

            val app = RuntimeEnvironment.getApplication() as RemoteApp
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val deadline = System.currentTimeMillis() + 15_000
            while (app.sdk == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            shadowOf(Looper.getMainLooper()).idle()
            val root = activity.window.decorView
            texts(root).forEach(::println)
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/start-screen.png").absoluteFile
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("截图: $file")
        } finally {
            listOf(sony::close, androidTv::close, samsung::close, lg::close, roku::close, philips::close,
                panasonic::close, vizio::close, wake::close, ssdp::close, licence::close).forEach { runCatching { it() } }
        }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
