/*
 * Turns an OkHttp asynchronous callback into the result of a suspended coroutine waiting for a
 * String body. A transport failure resumes it with a TvException carrying true as its second
 * argument. A non-success code, a missing body or an oversized body resumes it with a TvException.
 * Otherwise the UTF-8 body resumes it. Every resume is guarded by isActive, so a cancelled
 * continuation is never resumed.
 */
package zalvadex.tvremote

import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class ResponseCallback(private val continuation: CancellableContinuation<String>) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        if (continuation.isActive) continuation.resumeWithException(TvException("无法连接电视，请检查电视电源、IP 和同一局域网；操作结果未确认。", true))
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // use closes the response on every path, including the throws inside.
            val body = response.use { currentResponse ->
                if (!currentResponse.isSuccessful) {
                    val message = when (currentResponse.code) {
                        401, 403 -> "电视拒绝访问，请检查 IP 控制和预共享密钥。"
                        404 -> "电视未提供此功能。"
                        else -> "电视返回 HTTP ${currentResponse.code}，操作结果未确认。"
                    }
                    throw TvException(message)
                }
                val source = currentResponse.body?.source() ?: throw TvException("电视响应为空。")
                // Reject bodies larger than 2 MiB.
                if (source.request(2_097_153L)) throw TvException("电视响应过大。")
                source.readUtf8()
            }
            if (continuation.isActive) continuation.resume(body)
        } catch (e: Exception) {
            // TvExceptions thrown above pass through unchanged; any other exception, such as a
            // read error, is wrapped.
            if (continuation.isActive) continuation.resumeWithException(e as? TvException ?: TvException("无法读取电视响应，操作结果未确认。"))
        }
    }
}
