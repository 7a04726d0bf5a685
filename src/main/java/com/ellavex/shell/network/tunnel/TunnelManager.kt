/*
 * Runs one process-wide tunnel: it starts a local proxy server bound to a chosen endpoint and then
 * points the system WebView at it. start fingerprints the configuration, PSK and package so that a
 * repeated call with the same inputs returns at once. A changed input stops the running tunnel
 * first. start launches the server before it applies the WebView proxy override, and stop undoes
 * these in reverse order. statusText reads the recorded values without taking the lock.
 */
package com.ellavex.shell.network.tunnel

import com.ellavex.shell.log.AppLog
import com.ellavex.shell.status.RuntimeStatus
import com.ellavex.shell.status.RuntimeStatusLevel
import java.security.MessageDigest

/**
 * 全局加速隧道
 *
 * 启动流程：
 * 1. 启动本地代理
 * 2. 通过 ProxyConfigurator 让系统 WebView 走 127.0.0.1
 * 3. 停止时反向操作
 */
object TunnelManager {

    private val TAG = AppLog.tag("TunnelManager")

    @Volatile
    private var proxy: LocalProxyServer? = null

    /**
     * These three are rewritten each time the endpoint provider built in start runs, so they show
     * the most recent selection, not only the one made during start.
     */
    @Volatile
    internal var lastWsUrl: String = ""

    @Volatile
    internal var lastEndpointLabel: String = ""

    @Volatile
    internal var lastEndpointIp: String = ""

    /**
     * Only a hex SHA-256 of the key is kept, for change detection in start.
     */
    @Volatile
    private var lastPskHash: String = ""

    @Volatile
    private var lastPkg: String = ""

    @Volatile
    private var lastRuntimeKey: String = ""

    /**
     * -1 means no proxy is listening; statusText shows "-" for any value of 0 or below.
     */
    @Volatile
    private var lastProxyPort: Int = -1

    @Volatile
    var active: Boolean = false
        private set

    private fun buildRuntimeKey(
        fallbackWsUrl: String,
        cloudflare: CloudflareEndpointConfig,
        grpc: GrpcEndpointConfig
    ): String {
        // Every field is joined with "|" into one string, so any change to any listed field gives
        // a different key and forces a restart.
        return listOf(
            fallbackWsUrl,
            cloudflare.enabled.toString(),
            cloudflare.wsUrl,
            cloudflare.candidateIps.joinToString(","),
            cloudflare.selectedIp,
            cloudflare.probeTimeoutMs.toString(),
            cloudflare.maxLatencyMs.toString(),
            cloudflare.minSpeedKBps.toString(),
            cloudflare.probeAttempts.toString(),
            grpc.enabled.toString(),
            grpc.addr,
            grpc.tls.toString()
        ).joinToString("|")
    }

    private fun sha256(data: ByteArray): String {
        val d = MessageDigest.getInstance("SHA-256").digest(data)
        // Each byte becomes two lowercase hex digits, so the result is always 64 characters.
        return d.joinToString("") { "%02x".format(it) }
    }

    /**
     * 启动加速。仅当 WebView 代理配置首次或参数变化时落地。
     *
     * @return true 表示已生效，false 表示未启动（未配置 / 不支持 / 启动失败）
     */
    @Synchronized
    fun start(
        fallbackWsUrl: String,
        cloudflare: CloudflareEndpointConfig,
        grpc: GrpcEndpointConfig,
        psk: ByteArray,
        pkg: String
    ): Boolean {
        val pskHash = sha256(psk)
        val runtimeKey = buildRuntimeKey(fallbackWsUrl, cloudflare, grpc)
        // 已激活且配置/psk/pkg 未变，幂等返回
        if (active &&
            runtimeKey == lastRuntimeKey &&
            pskHash == lastPskHash &&
            pkg == lastPkg
        ) {
            return true
        }
        if (active) {
            AppLog.hotUpdateI(TAG) { "tunnel config changed, restart proxy" }
            // stop clears active, so if any later step fails the tunnel stays off rather than
            // running with the old configuration.
            stop()
        }
        // At least one endpoint source (fallback URL, Cloudflare URL or an enabled gRPC address)
        // and a non-empty PSK are required.
        if ((fallbackWsUrl.isBlank() && cloudflare.wsUrl.isBlank() && (!grpc.enabled || grpc.addr.isBlank())) || psk.isEmpty()) return false

        // Recorded before the remaining checks. A later failure leaves active false, so the next
        // call still skips the early return and retries.
        lastRuntimeKey = runtimeKey
        lastPskHash = pskHash
        lastPkg = pkg

        RuntimeStatus.update(RuntimeStatusLevel.WORKING, "加速通道启动中")

        if (!ProxyConfigurator.isSupported()) {
            AppLog.w(TAG, "proxy override unsupported; tunnel disabled")
            RuntimeStatus.update(RuntimeStatusLevel.ERROR, "系统 WebView 不支持代理")
            return false
        }

        // 每次调用重新选择端点，并记录最近一次结果供 statusText 展示
        val endpointProvider: () -> TunnelEndpoint = {
            TunnelEndpointSelector.select(cloudflare, fallbackWsUrl).also { endpoint ->
                lastWsUrl = endpoint.wsUrl
                lastEndpointLabel = endpoint.label
                lastEndpointIp = endpoint.selectedIp
            }
        }

        // The endpoint is resolved once up front so that an unusable URL is rejected before the
        // server is created. gRPC alone is still accepted.
        val resolvedEndpoint = endpointProvider()
        if (resolvedEndpoint.wsUrl.isBlank() && (!grpc.enabled || grpc.addr.isBlank())) {
            RuntimeStatus.update(RuntimeStatusLevel.ERROR, "加速通道地址无效")
            return false
        }

        val server = LocalProxyServer(endpointProvider, fallbackWsUrl, grpc, psk, pkg)

        val port = server.start()
        // A port of 0 or below is the server's failure signal.
        if (port <= 0) {
            RuntimeStatus.update(RuntimeStatusLevel.ERROR, "加速通道启动失败")
            return false
        }
        // The override is applied only after the server is listening. If it fails, the server is
        // stopped so that no listener is left running.
        val ok = ProxyConfigurator.apply(port)
        if (!ok) {
            server.stop()
            RuntimeStatus.update(RuntimeStatusLevel.ERROR, "WebView 代理设置失败")
            return false
        }

        // State is committed only after both steps succeed.
        proxy = server
        lastProxyPort = port
        active = true
        AppLog.hotUpdateI(TAG) {
            "tunnel active via 127.0.0.1:$port -> ${resolvedEndpoint.wsUrl} endpoint=${resolvedEndpoint.label} ip=${resolvedEndpoint.selectedIp}"
        }
        RuntimeStatus.update(RuntimeStatusLevel.OK, "加速通道已启用")
        return true
    }

    fun statusText(): String {
        val port = lastProxyPort.takeIf { it > 0 }?.toString() ?: "-"
        val url = lastWsUrl.ifBlank { "-" }
        val endpoint = lastEndpointLabel.ifBlank { "-" }
        val ip = lastEndpointIp.ifBlank { "-" }
        return "active=$active, proxy=127.0.0.1:$port, ws=$url, endpoint=$endpoint, ip=$ip"
    }

    @Synchronized
    fun stop() {
        // Returns at once when inactive, so repeated calls do nothing.
        if (!active) return
        ProxyConfigurator.clear()
        // Errors while stopping the server are swallowed so that the state below is always reset.
        runCatching { proxy?.stop() }
        proxy = null
        lastProxyPort = -1
        active = false
        RuntimeStatus.update(RuntimeStatusLevel.IDLE, "加速通道已停止")
    }
}
