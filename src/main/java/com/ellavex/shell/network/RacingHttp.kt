/*
 * Fetches text and bytes over HTTP through one shared OkHttp client, either blocking the caller or
 * suspending a coroutine on an enqueued call. Suspending fetches turn coroutine cancellation into
 * call cancellation, so a timeout or a cancelled parent also stops the network request. Racing
 * starts one fetch per URL, takes the first non-null result and cancels the rest. A bad URL,
 * non-2xx status, I/O error or timeout ends in null and a log line, not an exception.
 */
package com.ellavex.shell.network

import com.ellavex.shell.log.AppLog
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.selects.select
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object RacingHttp {
    private val TAG = AppLog.tag("RacingHttp")
    /**
     * fetchTextBlocking and downloadBytes derive per-call clients from this one with newBuilder,
     * which shares its connection pool and dispatcher and overrides only the call timeout.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .callTimeout(8, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * url is the final URL after redirects, taken from the response's request, and requestedUrl is
     * the one that was asked for. A request redirected from A to B gives url B and requestedUrl A.
     */
    data class FetchResult(
        val url: String,
        val body: String,
        val requestedUrl: String = url,
    )

    /**
     * 单个 URL 拉取, 挂在协程 suspension 上, cancellable → 父 Job cancel 时 call.cancel() 立即中止
     * 非法 URL / 非 2xx / IOException 返回 null
     */
    private suspend fun fetchOnce(url: String): FetchResult? = suspendCancellableCoroutine { cont ->
        AppLog.hotUpdateI(TAG) { "fetch text start url=$url" }
        val request = try {
            Request.Builder()
                .url(url)
                .header("User-Agent", "EllavexShell/1.0")
                .header("Cache-Control", "no-cache")
                .build()
        } catch (e: IllegalArgumentException) {
            AppLog.hotUpdateW(TAG, e) { "bad url=$url" }
            // The fetch ends here before any call exists, so there is nothing to cancel.
            cont.resume(null)
            return@suspendCancellableCoroutine
        }

        val call = client.newCall(request)
        // This is registered before enqueue, so a cancel that arrives any time afterwards aborts
        // the HTTP call. runCatching keeps a failure in cancel from escaping the handler.
        cont.invokeOnCancellation {
            runCatching { call.cancel() }
        }

        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                AppLog.hotUpdateW(TAG, e) { "fetch failed url=$url" }
                // The isActive check skips the resume once the coroutine has been cancelled.
                if (cont.isActive) cont.resume(null)
            }
            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, including the early return for a non-2xx
                // status.
                response.use { resp ->
                    if (!resp.isSuccessful) {
                        AppLog.hotUpdateW(TAG) { "http failed url=$url status=${resp.code}" }
                        if (cont.isActive) cont.resume(null)
                        return
                    }
                    // A missing body or a read error gives null, so the fetch resumes with null
                    // rather than with empty text.
                    val body = runCatching { resp.body?.string() }.getOrNull()
                    AppLog.hotUpdateI(TAG) { "fetch text ok url=${resp.request.url} bytes=${body?.length ?: 0}" }
                    if (cont.isActive) {
                        cont.resume(body?.let { FetchResult(resp.request.url.toString(), it, url) })
                    }
                }
            }
        })
    }

    /** 同步拉取小文本, 会阻塞调用线程 */
    fun fetchTextBlocking(url: String, timeoutMs: Long = 3000L): String? {
        val request = try {
            Request.Builder()
                .url(url)
                .header("User-Agent", "EllavexShell/1.0")
                .header("Cache-Control", "no-cache")
                .build()
        } catch (e: IllegalArgumentException) {
            AppLog.hotUpdateW(TAG, e) { "bad blocking url=$url" }
            return null
        }

        // The derived client replaces the 8 s call timeout with timeoutMs. A timeout arrives as an
        // exception and is turned into null below.
        return try {
            client.newBuilder()
                .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build()
                .newCall(request)
                .execute()
                .use { response ->
                    if (!response.isSuccessful) {
                        AppLog.hotUpdateW(TAG) { "blocking http failed url=$url status=${response.code}" }
                        // This returns from fetchTextBlocking itself, after use has closed the
                        // response.
                        return null
                    }
                    response.body?.string()
                }
        } catch (e: Exception) {
            AppLog.hotUpdateW(TAG, e) { "blocking fetch failed url=$url" }
            null
        }
    }

    /**
     * 字节流拉取. 任意失败或超时返 null
     */
    suspend fun downloadBytes(url: String, timeoutMs: Long = 10_000L): ByteArray? {
        // The call gets timeoutMs as its call timeout in place of the shared client's 8 s.
        return withTimeoutOrNull(timeoutMs) {
            // Both limits use the same value. The coroutine timeout cancels the continuation,
            // whose handler cancels the call. The call timeout sends the call to onFailure.
            // Whichever fires first gives null.
            suspendCancellableCoroutine<ByteArray?> { cont ->
                val request = try {
                    Request.Builder().url(url).build()
                } catch (e: IllegalArgumentException) {
                    cont.resume(null)
                    return@suspendCancellableCoroutine
                }
                val call = client.newBuilder().callTimeout(timeoutMs, TimeUnit.MILLISECONDS).build().newCall(request)
                cont.invokeOnCancellation { runCatching { call.cancel() } }
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        if (cont.isActive) cont.resume(null)
                    }
                    override fun onResponse(call: Call, response: Response) {
                        response.use { resp ->
                            if (!resp.isSuccessful) {
                                if (cont.isActive) cont.resume(null)
                                return
                            }
                            // The whole body is read into memory.
                            val bytes = runCatching { resp.body?.bytes() }.getOrNull()
                            if (cont.isActive) cont.resume(bytes)
                        }
                    }
                })
            }
        }
    }

    /**
     * 并发拉取多个 URL, 返回最先 2xx 成功的响应 body; 全失败或超时 → null
     *
     * 失败不抛异常
     */
    suspend fun raceFirstSuccess(urls: List<String>, timeoutMs: Long = 3000L): String? {
        return raceFirstSuccessWithUrl(urls, timeoutMs)?.body
    }

    suspend fun raceFirstSuccessWithUrl(urls: List<String>, timeoutMs: Long = 3000L): FetchResult? {
        // An empty list returns null at once, with no log line and no timeout.
        if (urls.isEmpty()) return null
        AppLog.hotUpdateI(TAG) { "race start count=${urls.size} timeoutMs=$timeoutMs" }

        // On timeout the scope is cancelled and the finally block cancels each fetch. Each fetch's
        // handler then cancels its HTTP call.
        return withTimeoutOrNull(timeoutMs) {
            coroutineScope {
                val jobs = urls.map { url -> async { fetchOnce(url) } }
                var winner: FetchResult? = null
                val pending = jobs.toMutableList<Deferred<FetchResult?>>()
                try {
                    // 最先成功优先: 用 select onAwait 轮询, 谁先回 body != null 就赢, 剩下的尽快取消
                    while (pending.isNotEmpty() && winner == null) {
                        // select resumes with the value of whichever pending fetch completes
                        // first, null included. A failed fetch therefore just starts another round
                        // of the loop.
                        val result = select<FetchResult?> {
                            pending.forEach { d ->
                                d.onAwait { body -> body }
                            }
                        }
                        // 从 pending 移除已 done 的, 避免死循环
                        pending.removeAll { it.isCompleted }
                        // With three URLs, suppose the second fails at 200 ms: its null result
                        // leaves winner unset. The first succeeds at 400 ms, so the loop ends and
                        // the third fetch is cancelled in finally. If all three return null,
                        // pending empties and winner stays null.
                        if (result != null) winner = result
                    }
                } finally {
                    // 取消仍在进行的请求, 否则 coroutineScope 会等它们全部结束
                    jobs.forEach { it.cancel() }
                }
                // winner becomes the value of coroutineScope and so of withTimeoutOrNull.
                winner
            }
        }.also { result ->
            if (result == null) {
                // A null result here covers both a timeout and every fetch failing, and this log
                // line does not tell them apart.
                AppLog.hotUpdateW(TAG) { "race timeout or no winner count=${urls.size}" }
            } else {
                AppLog.hotUpdateI(TAG) { "race winner url=${result.url} bytes=${result.body.length}" }
            }
        }
    }
}
