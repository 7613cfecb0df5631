/*
 * A suspending step that ignores its scope and sets app's message to a fixed notice.
 */
package zalvadex.tvremote

import kotlinx.coroutines.CoroutineScope

class ShowWakeSent(
    private val app: RemoteApp,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit {
        app.message = "唤醒包已发送，尚未确认开机；稍后点击连接。"
    }
}
