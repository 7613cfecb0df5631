/*
 * Cancels the wrapped OkHttp call whenever invoked, ignoring the given cause.
 */
package zalvadex.tvremote

import okhttp3.Call

internal class CallCanceller(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        call.cancel()
    }
}
