package com.ellavex.shell.connectivity

import android.app.Activity
import android.content.Context
import android.util.Base64
import android.webkit.WebView
import com.ellavex.shell.config.AppConfig
import com.ellavex.shell.log.AppLog
import com.ellavex.shell.network.tunnel.CloudflareEndpointConfig
import com.ellavex.shell.network.tunnel.GrpcEndpointConfig
import com.ellavex.shell.network.tunnel.TunnelCrypto
import com.ellavex.shell.network.tunnel.TunnelManager
import java.security.MessageDigest
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * How the WebView's traffic goes out: through TunnelManager when the config has a `tunnel`
 * section, directly otherwise. Also the PSK-gated debug helpers.
 *
 * tunnel: {"ws_url", "psk", "cloudflare": {"enabled", "ws_url", "candidate_ips", "selected_ip",
 * "probe_timeout_ms", "max_latency_ms", "min_speed_kbps", "probe_attempts"},
 * "grpc": {"enabled", "addr", "tls"}}
 */
object WebTraffic {
    private val TAG = AppLog.tag("WebTraffic")
    /** The debug log is sealed under this direction number, apart from the tunnel's 1 and 2. */
    const val LOG_DIRECTION = 3

    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "web-traffic").apply { isDaemon = true } }

    /** The `tunnel` section in force, or null when there is none. */
    @Volatile
    private var tunnelJson: String? = null

    fun prepareAndLoad(activity: Activity, webView: WebView, config: AppConfig, targetUrl: String) {
        val tunnel = normalized(config.tunnelJson)
        tunnelJson = tunnel
        worker.execute {
            if (tunnel == null) {
                TunnelManager.stop()
            } else {
                try {
                    start(JSONObject(tunnel), activity.packageName)
                } catch (e: Exception) {
                    AppLog.w(TAG, "tunnel start failed", e)
                }
            }
            activity.runOnUiThread {
                if (!activity.isFinishing && !activity.isDestroyed) webView.loadUrl(targetUrl)
            }
        }
    }

    private fun start(t: JSONObject, pkg: String) {
        val cf = t.optJSONObject("cloudflare") ?: JSONObject()
        val ips = cf.optJSONArray("candidate_ips")
        val cloudflare = CloudflareEndpointConfig(
            enabled = cf.optBoolean("enabled", false),
            wsUrl = cf.optString("ws_url", ""),
            candidateIps = List(ips?.length() ?: 0) { ips!!.optString(it) }.filter { it.isNotBlank() },
            selectedIp = cf.optString("selected_ip", ""),
            probeTimeoutMs = cf.optLong("probe_timeout_ms", 0L),
            maxLatencyMs = cf.optLong("max_latency_ms", 0L),
            minSpeedKBps = cf.optLong("min_speed_kbps", 0L),
            probeAttempts = cf.optInt("probe_attempts", 1),
        )
        val g = t.optJSONObject("grpc") ?: JSONObject()
        val grpc = GrpcEndpointConfig(g.optBoolean("enabled", false), g.optString("addr", ""), g.optBoolean("tls", false))
        val ok = TunnelManager.start(t.optString("ws_url", ""), cloudflare, grpc, t.optString("psk", "").toByteArray(), pkg)
        AppLog.i(TAG, "tunnel start ok=$ok")
    }

    fun stop() {
        tunnelJson = null
        worker.execute { TunnelManager.stop() }
    }

    /** True when config's tunnel section differs from the one in force. */
    fun shouldReloadFor(ctx: Context, config: AppConfig): Boolean = normalized(config.tunnelJson) != tunnelJson

    fun verifyDebugPsk(input: String): Boolean {
        val psk = psk()
        if (psk.isEmpty() || input.isEmpty()) return false
        return MessageDigest.isEqual(psk.toByteArray(), input.toByteArray())
    }

    /** Base64 of salt (32 bytes) + the log sealed with the key derived from the PSK; blank without a PSK. */
    fun encryptedDebugLog(plain: String): String {
        val psk = psk().toByteArray()
        if (psk.isEmpty()) return ""
        val salt = TunnelCrypto.randomBytes(32)
        val sealed = TunnelCrypto.seal(TunnelCrypto.deriveSessionKey(psk, salt), LOG_DIRECTION, plain.toByteArray())
        return Base64.encodeToString(salt + sealed, Base64.NO_WRAP)
    }

    fun debugSummary(): String {
        val t = tunnelJson?.let { JSONObject(it) } ?: return "tunnel=off"
        t.remove("psk")
        return "tunnel=${TunnelManager.statusText()}\ntunnel_config=$t"
    }

    private fun psk(): String = tunnelJson?.let { JSONObject(it).optString("psk", "") }.orEmpty()

    private fun normalized(json: String?): String? =
        json?.let { runCatching { JSONObject(it).toString() }.getOrNull() }
}
