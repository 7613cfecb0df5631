package zalvadex.tvremote

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

/**
 * Polls until the condition holds, idling the main looper between tries: RemoteApp and the licence
 * client deliver their results there.
 */
fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** The first shown TextView (buttons included) whose text or hint is [text], or that contains it with [partly]. */
fun find(view: View, text: String, partly: Boolean = false): TextView? = when {
    view.visibility != View.VISIBLE -> null
    view is TextView && (view.text.toString() == text || view.hint?.toString() == text || partly && view.text.contains(text)) -> view
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text, partly) }
    else -> null
}
