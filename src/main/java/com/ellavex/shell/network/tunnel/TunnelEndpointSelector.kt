/*
 * Chooses which address the tunnel's WebSocket URL should connect through by timing HTTP downloads
 * from the URL's host while its name is resolved to each candidate IP. select checks the config
 * and probes a pinned IP if one is set. Otherwise it reuses a recent winner or calls
 * probeCandidates, which runs probe for every IP on its own thread. probe repeats probeHttpOnce
 * and keeps an IP only if every attempt meets the latency and speed limits. Only the volatile
 * cached field is shared between calls, and every probe blocks the calling thread.
 */
package com.ellavex.shell.network.tunnel

import com.ellavex.shell.log.AppLog
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.URI
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object TunnelEndpointSelector {
    private val TAG = AppLog.tag("TunnelEndpoint")
    /**
     * 10 × 60 × 1000 = 600,000 ms, so a cached winner is reused for at most ten minutes.
     */
    private const val CACHE_TTL_MS = 10 * 60 * 1_000L
    private const val DEFAULT_PROBE_TIMEOUT_MS = 1_500L
    private const val DEFAULT_MAX_LATENCY_MS = 150L
    private const val DEFAULT_MIN_SPEED_KBPS = 500L
    /**
     * 262,144 bytes: sent as the bytes query parameter and used as the read cap for each sample.
     */
    private const val PROBE_BYTES = 256 * 1024

    /**
     * Volatile so a winner stored by one select call is visible to others; there is no lock, so
     * concurrent misses both probe and the last write stays.
     */
    @Volatile
    private var cached: CachedEndpoint? = null

    /**
     * The second TunnelEndpoint argument is a resolver override, or null on every fallback path;
     * the label string records which path produced the endpoint.
     */
    fun select(cloudflare: CloudflareEndpointConfig, fallbackWsUrl: String): TunnelEndpoint {
        // Falls back when disabled, when wsUrl is blank, or when there are neither candidates nor
        // a pinned IP; a blank fallbackWsUrl is replaced by cloudflare.wsUrl.
        if (!cloudflare.enabled || cloudflare.wsUrl.isBlank() || (cloudflare.candidateIps.isEmpty() && cloudflare.selectedIp.isBlank())) {
            AppLog.hotUpdateI(TAG) { "cloudflare endpoint disabled, use fallback" }
            return TunnelEndpoint(if (fallbackWsUrl.isBlank()) cloudflare.wsUrl else fallbackWsUrl, null, "fallback")
        }
        // A parse error and a URL with no host both give a null host here.
        val host = runCatching { URI(cloudflare.wsUrl).host }.getOrNull()
        if (host.isNullOrBlank()) {
            AppLog.hotUpdateW(TAG) { "cloudflare ws_url invalid, use fallback" }
            return TunnelEndpoint(fallbackWsUrl, null, "fallback")
        }
        // Zero or negative settings take the defaults, e.g. maxLatencyMs 0 becomes 150.
        val maxLatencyMs = cloudflare.maxLatencyMs.takeIf { it > 0L } ?: DEFAULT_MAX_LATENCY_MS
        val minSpeedKBps = cloudflare.minSpeedKBps.takeIf { it > 0L } ?: DEFAULT_MIN_SPEED_KBPS
        // Attempts are clamped to 1..5 and the timeout to 500..5000 ms, e.g. a configured 100 ms
        // becomes 500 and 0 becomes the 1500 default.
        val probeAttempts = cloudflare.probeAttempts.coerceIn(1, 5)
        val timeoutMs = (cloudflare.probeTimeoutMs.takeIf { it > 0L } ?: DEFAULT_PROBE_TIMEOUT_MS).coerceIn(500L, 5_000L)

        // A pinned IP is probed alone; if it fails the fallback URL is used instead of the candidates.
        if (cloudflare.selectedIp.isNotBlank()) {
            AppLog.hotUpdateI(TAG) {
                "cloudflare selected ip probe start ip=${cloudflare.selectedIp} timeoutMs=$timeoutMs maxLatencyMs=$maxLatencyMs minSpeedKBps=$minSpeedKBps attempts=$probeAttempts"
            }
            val probed = probe(cloudflare.wsUrl, host, cloudflare.selectedIp, timeoutMs, maxLatencyMs, minSpeedKBps, probeAttempts)
            if (probed != null) {
                AppLog.hotUpdateI(TAG) { "cloudflare selected ip accepted ip=${probed.ip} latency=${probed.latencyMs}ms speed=${probed.speedKBps}KB/s" }
                return TunnelEndpoint(cloudflare.wsUrl, StaticHostDns(host, probed.ip), "cloudflare-selected", probed.ip)
            }
            AppLog.hotUpdateW(TAG) { "cloudflare selected ip rejected, use fallback" }
            return TunnelEndpoint(if (fallbackWsUrl.isBlank()) cloudflare.wsUrl else fallbackWsUrl, null, "fallback")
        }

        // The cache is only read on the candidate path; a pinned IP is always probed afresh.
        val sticky = cached?.takeIf {
            it.isFreshFor(cloudflare.wsUrl, cloudflare.candidateIps, maxLatencyMs, minSpeedKBps, probeAttempts)
        }
        if (sticky != null) {
            AppLog.hotUpdateI(TAG) { "cloudflare endpoint cache hit ip=${sticky.ip} latency=${sticky.latencyMs}ms speed=${sticky.speedKBps}KB/s" }
            return TunnelEndpoint(cloudflare.wsUrl, StaticHostDns(host, sticky.ip), "cloudflare-cache", sticky.ip)
        }

        AppLog.hotUpdateI(TAG) {
            "cloudflare probe start host=$host candidates=${cloudflare.candidateIps.size} timeoutMs=$timeoutMs maxLatencyMs=$maxLatencyMs minSpeedKBps=$minSpeedKBps attempts=$probeAttempts"
        }
        // distinct keeps one probe thread per IP even when the list repeats an address.
        val best = probeCandidates(cloudflare.wsUrl, host, cloudflare.candidateIps.distinct(), timeoutMs, maxLatencyMs, minSpeedKBps, probeAttempts)
        if (best != null) {
            // Written only on success, together with the limits used, so isFreshFor can reject it
            // when those limits change.
            cached = CachedEndpoint(
                wsUrl = cloudflare.wsUrl,
                ips = cloudflare.candidateIps.distinct(),
                ip = best.ip,
                latencyMs = best.latencyMs,
                speedKBps = best.speedKBps,
                maxLatencyMs = maxLatencyMs,
                minSpeedKBps = minSpeedKBps,
                attempts = probeAttempts,
                selectedAtMs = System.currentTimeMillis()
            )
            AppLog.hotUpdateI(TAG) { "cloudflare probe selected ip=${best.ip} latency=${best.latencyMs}ms speed=${best.speedKBps}KB/s" }
            return TunnelEndpoint(cloudflare.wsUrl, StaticHostDns(host, best.ip), "cloudflare", best.ip)
        }
        AppLog.hotUpdateW(TAG) { "cloudflare probe failed, use fallback" }
        return TunnelEndpoint(if (fallbackWsUrl.isBlank()) cloudflare.wsUrl else fallbackWsUrl, null, "fallback")
    }

    /**
     * Each IP runs on a daemon thread and adds to a concurrent queue; the latch counts every
     * thread down, pass or fail.
     */
    private fun probeCandidates(wsUrl: String, host: String, ips: List<String>, timeoutMs: Long, maxLatencyMs: Long, minSpeedKBps: Long, probeAttempts: Int): ProbeResult? {
        if (ips.isEmpty()) return null
        val latch = CountDownLatch(ips.size)
        val results = ConcurrentLinkedQueue<ProbeResult>()
        ips.forEach { ip ->
            Thread({
                val result = probe(wsUrl, host, ip, timeoutMs, maxLatencyMs, minSpeedKBps, probeAttempts)
                if (result != null) {
                    results.add(result)
                }
                latch.countDown()
            }, "cf-tunnel-probe").apply {
                isDaemon = true
                start()
            }
        }
        // The wait is bounded, e.g. 1500 ms and 3 attempts give 6600 ms; each attempt can take
        // timeoutMs + 500, leaving 200 ms margin per attempt. Results that arrive after the wait
        // are ignored.
        latch.await((timeoutMs + 700L) * probeAttempts, TimeUnit.MILLISECONDS)
        // Lowest latency wins; ties go to the faster endpoint.
        return results.sortedWith(compareBy<ProbeResult> { it.latencyMs }.thenByDescending { it.speedKBps }).firstOrNull()
    }

    /**
     * Builds a client for this IP alone, with StaticHostDns(host, ip) as its resolver and every
     * OkHttp timeout set to timeoutMs.
     */
    private fun probe(wsUrl: String, host: String, ip: String, timeoutMs: Long, maxLatencyMs: Long, minSpeedKBps: Long, probeAttempts: Int): ProbeResult? {
        val client = OkHttpClient.Builder()
            .dns(StaticHostDns(host, ip))
            .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .build()
        try {
            val samples = ArrayList<ProbeSample>()
            // Every attempt must pass; the first failed or too-slow sample ends probe with null
            // through a return from inside repeat.
            repeat(probeAttempts) { index ->
                val sample = probeHttpOnce(client, wsUrl, timeoutMs)
                if (sample == null) {
                    AppLog.hotUpdateW(TAG) { "cloudflare probe failed ip=$ip attempt=${index + 1}/$probeAttempts" }
                    return null
                }
                if (sample.latencyMs > maxLatencyMs || sample.speedKBps < minSpeedKBps) {
                    AppLog.hotUpdateW(TAG) {
                        "cloudflare probe rejected ip=$ip attempt=${index + 1}/$probeAttempts latency=${sample.latencyMs}ms speed=${sample.speedKBps}KB/s"
                    }
                    return null
                }
                samples.add(sample)
            }
            if (samples.size != probeAttempts) {
                AppLog.hotUpdateW(TAG) { "cloudflare probe loss ip=$ip success=${samples.size}/$probeAttempts" }
                return null
            }
            // Latency is averaged and speed is the worst sample, e.g. 40 and 60 ms give 50 ms, and
            // 800 and 600 KB/s give 600.
            val latencyMs = samples.map { it.latencyMs }.average().toLong().coerceAtLeast(1L)
            val speedKBps = samples.minOf { it.speedKBps }
            AppLog.hotUpdateI(TAG) { "cloudflare probe ok ip=$ip latency=${latencyMs}ms speed=${speedKBps}KB/s attempts=$probeAttempts" }
            return ProbeResult(ip = ip, latencyMs = latencyMs, speedKBps = speedKBps)
        } finally {
            client.dispatcher.executorService.shutdown()
            client.connectionPool.evictAll()
        }
    }

    /**
     * Runs the whole request, including the body read, on its own thread so that get bounds the
     * total time at timeoutMs + 500.
     */
    private fun probeHttpOnce(client: OkHttpClient, wsUrl: String, timeoutMs: Long): ProbeSample? {
        val url = probeUrlFor(wsUrl) ?: return null
        val call = client.newCall(Request.Builder().url(url).header("Cache-Control", "no-store").build())
        val executor = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "cf-tunnel-probe-read").apply { isDaemon = true }
        }
        return try {
            executor.submit(Callable {
                // Latency covers connecting and waiting for the response headers, not the body
                // download.
                val latencyStart = System.nanoTime()
                call.execute().use { response ->
                    if (!response.isSuccessful) return@Callable null
                    val latencyMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - latencyStart).coerceAtLeast(1L)
                    val body = response.body ?: return@Callable null
                    val buffer = ByteArray(16 * 1024)
                    var total = 0L
                    val downloadStart = System.nanoTime()
                    body.byteStream().use { input ->
                        while (total < PROBE_BYTES) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read.toLong()
                        }
                    }
                    // An empty body gives no usable speed, so the sample fails.
                    if (total <= 0L) return@Callable null
                    val elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - downloadStart).coerceAtLeast(1L)
                    // Example: 262,144 bytes in 500 ms gives 262,144,000 / 500 / 1024 = 512 KB/s,
                    // which passes the 500 KB/s default.
                    val speedKBps = (total * 1_000L / elapsedMs / 1024L).coerceAtLeast(1L)
                    ProbeSample(latencyMs = latencyMs, speedKBps = speedKBps)
                }
            }).get(timeoutMs + 500L, TimeUnit.MILLISECONDS)
        } catch (e: Throwable) {
            // Reached on a timeout, an interruption or any error inside the task; cancelling stops
            // a request that is still running.
            call.cancel()
            null
        } finally {
            // shutdownNow interrupts the reader thread if get timed out while it was still
            // working.
            executor.shutdownNow()
        }
    }

    private fun probeUrlFor(wsUrl: String): String? {
        val uri = runCatching { URI(wsUrl) }.getOrNull() ?: return null
        val scheme = when (uri.scheme?.lowercase()) {
            "ws" -> "http"
            "wss" -> "https"
            else -> return null
        }
        val host = uri.host ?: return null
        val port = if (uri.port > 0) ":${uri.port}" else ""
        return "$scheme://$host$port/api/tunnel/probe?bytes=$PROBE_BYTES"
    }

    /**
     * Combined result for one IP across all attempts.
     */
    private data class ProbeResult(
        val ip: String,
        val latencyMs: Long,
        val speedKBps: Long
    )

    /**
     * One timed request: latency to headers and speed over the body.
     */
    private data class ProbeSample(
        val latencyMs: Long,
        val speedKBps: Long
    )

    private data class CachedEndpoint(
        val wsUrl: String,
        val ips: List<String>,
        val ip: String,
        val latencyMs: Long,
        val speedKBps: Long,
        val maxLatencyMs: Long,
        val minSpeedKBps: Long,
        val attempts: Int,
        val selectedAtMs: Long
    ) {
        /**
         * Other changes to the candidate list keep the cache valid as long as it still contains
         * the cached IP.
         */
        fun isFreshFor(nextWsUrl: String, nextIps: List<String>, nextMaxLatencyMs: Long, nextMinSpeedKBps: Long, nextAttempts: Int): Boolean {
            return wsUrl == nextWsUrl &&
                nextIps.contains(ip) &&
                maxLatencyMs == nextMaxLatencyMs &&
                minSpeedKBps == nextMinSpeedKBps &&
                attempts == nextAttempts &&
                System.currentTimeMillis() - selectedAtMs <= CACHE_TTL_MS
        }
    }
}
