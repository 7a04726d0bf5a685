/*
 * Tests the tunnel that carries WebView traffic through a local proxy to StubTunnelServer, which
 * then fetches from the MockWebServer "site". Two shadows report the proxy-override feature as
 * supported and record the proxy rules the app sets, and tests read the proxy's port from those
 * rules. The tests cover the proxy over WebSocket or gRPC, PSK refusal, sealing and auth in
 * TunnelCrypto, endpoint selection from candidate IPs with a fallback, and a proxy restart when
 * the config changes. @Before starts the site and the tunnel server. @After stops TunnelManager
 * first, so no proxy outlives a test, then stops both servers.
 */
package com.ellavex.shell

import androidx.webkit.ProxyConfig
import androidx.webkit.WebViewFeature
import androidx.webkit.internal.ProxyControllerImpl
import com.ellavex.shell.network.tunnel.CloudflareEndpointConfig
import com.ellavex.shell.network.tunnel.GrpcEndpointConfig
import com.ellavex.shell.network.tunnel.LocalProxyServer
import com.ellavex.shell.network.tunnel.TunnelCrypto
import com.ellavex.shell.network.tunnel.TunnelEndpoint
import com.ellavex.shell.network.tunnel.TunnelEndpointSelector
import com.ellavex.shell.network.tunnel.TunnelManager
import java.net.Socket
import java.util.concurrent.Executor
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import stubs.StubTunnelServer

/** Stands in for a device WebView that supports the proxy override. */
@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
    companion object {
        /**
         * Only PROXY_OVERRIDE is reported supported; every other feature check returns false.
         */
        @JvmStatic @Implementation fun isFeatureSupported(feature: String) = feature == WebViewFeature.PROXY_OVERRIDE
    }
}

/** Records the proxy rules the app sets on the WebView; port is the local proxy's, or -1 when cleared. */
@Implements(ProxyControllerImpl::class)
class ShadowProxyControllerImpl {
    companion object {
        @Volatile var rules = emptyList<String>()
        /**
         * Reads the port after the last colon of the one recorded rule, for example a rule ending
         * in ":41234" gives 41234; zero rules or several rules give -1.
         */
        val port get() = rules.singleOrNull()?.substringAfterLast(':')?.toInt() ?: -1
    }

    @Implementation fun setProxyOverride(config: ProxyConfig, executor: Executor, listener: Runnable) {
        // Keeps each rule's URL, then runs the listener on the given executor so the app's
        // completion callback still fires.
        rules = config.proxyRules.map { it.url }
        executor.execute(listener)
    }

    /**
     * Clearing empties the recorded rules; pageTrafficGoesThroughTheTunnel checks this after the
     * activity is destroyed.
     */
    @Implementation fun clearProxyOverride(executor: Executor, listener: Runnable) {
        rules = emptyList()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWebViewFeature::class, ShadowProxyControllerImpl::class], instrumentedPackages = ["androidx.webkit"])
class TunnelTest {
    /**
     * These bytes are the PSK the tunnel server checks; they match the "secret" written into the
     * cached config below.
     */
    private val psk = "secret".toByteArray()
    private val site = MockWebServer()
    private val tunnel = StubTunnelServer(psk)
    private val noCloudflare = CloudflareEndpointConfig(false, "", emptyList(), "", 0, 0, 0, 1)
    private val noGrpc = GrpcEndpointConfig(false, "", false)

    @Before
    fun start() {
        // Each answer echoes the request path, so a reply ending in site:/page proves that request
        // reached the site.
        site.dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
            override fun dispatch(request: okhttp3.mockwebserver.RecordedRequest) =
                // As an HTTP/1.1 server: the connection stays open unless the request asks to close it.
                MockResponse().setBody("site:${request.path}").setSocketPolicy(
                    if (request.getHeader("Connection") == "close") SocketPolicy.DISCONNECT_AT_END else SocketPolicy.KEEP_OPEN
                )
        }
        // Bound to loopback on port 0, an ephemeral port read back through site.port.
        site.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        tunnel.start()
    }

    @After
    fun stop() {
        TunnelManager.stop()
        tunnel.shutdown()
        site.shutdown()
    }

    private val wsUrl get() = "ws://127.0.0.1:${tunnel.webPort}/tunnel"

    /** Sends head (and for CONNECT, then a plain GET) through the proxy; returns all it answers until it closes. */
    private fun viaProxy(port: Int, connect: Boolean): String = Socket("127.0.0.1", port).use { s ->
        s.soTimeout = 15_000
        // The site's address, used both as the CONNECT target and as the Host of the requests.
        val target = "127.0.0.1:${site.port}"
        val get = "GET /page HTTP/1.1\r\nHost: $target\r\nConnection: close\r\n\r\n"
        // The plain request asks to keep the connection alive, as a browser's does.
        val head = if (connect) "CONNECT $target HTTP/1.1\r\nHost: $target\r\n\r\n"
        else "GET http://$target/page HTTP/1.1\r\nHost: $target\r\nConnection: keep-alive\r\n\r\n"
        s.getOutputStream().write(head.toByteArray())
        if (connect) {
            // 39 bytes is the exact length of the expected CONNECT reply. Reading exactly that
            // much keeps the tunneled GET's response out of it, and the loop is there because one
            // read may return fewer bytes.
            val ok = ByteArray(39)
            var n = 0
            while (n < ok.size) n += s.getInputStream().read(ok, n, ok.size - n)
            assertEquals("HTTP/1.1 200 Connection Established\r\n\r\n", String(ok))
            // The inner GET asks to close the connection, so the site disconnects at the end and
            // the read below can finish.
            s.getOutputStream().write(get.toByteArray())
        }
        // The response is read until end of stream. In the keep-alive case the site keeps its side
        // open, so the end must come from the proxy; otherwise the 15 s timeout ends the read.
        // ISO-8859-1 maps each byte to one char, so decoding cannot fail.
        s.getInputStream().readBytes().toString(Charsets.ISO_8859_1)
    }

    @Test
    fun pageTrafficGoesThroughTheTunnel() {
        // The PSK string here equals psk, so the app's tunnel can authenticate with the stub
        // server.
        cacheConfig(
            RuntimeEnvironment.getApplication(),
            """{"version":1,"tunnel":{"ws_url":"$wsUrl","psk":"secret"}}""",
        )
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("page") { loadedUrl(controller.get()) != null }
        // The proxy port is known only through the rule the app set on the shadowed controller.
        val port = ShadowProxyControllerImpl.port
        // statusText doubles as the failure message, so a mismatch shows what the manager
        // reported.
        assertTrue(TunnelManager.statusText(), TunnelManager.statusText().startsWith("active=true, proxy=127.0.0.1:$port, ws=$wsUrl"))

        // The plain proxy request and the CONNECT path must both reach the site through the
        // tunnel.
        assertTrue(viaProxy(port, connect = false).endsWith("site:/page"))
        assertTrue(viaProxy(port, connect = true).endsWith("site:/page"))
        controller.destroy()
        // Destroying the activity is expected to clear the proxy override.
        assertEquals(emptyList<String>(), ShadowProxyControllerImpl.rules)
    }

    @Test
    fun grpcCarriesTheTrafficWhenTheWebSocketFails() {
        // The WebSocket endpoint points at loopback port 1, where nothing listens, so only the
        // gRPC address to the stub server can carry the request.
        val grpc = GrpcEndpointConfig(true, tunnel.grpcAddr, false)
        val proxy = LocalProxyServer({ TunnelEndpoint("ws://127.0.0.1:1/tunnel", null, "fallback") }, "", grpc, psk, "com.ellavex.shell")
        try {
            // start() returns the proxy's local port, which the request is then sent to.
            assertTrue(viaProxy(proxy.start(), connect = false).endsWith("site:/page"))
        } finally {
            proxy.stop()
        }
    }

    @Test
    fun aWrongPskIsRefusedOnBothEnds() {
        val grpc = GrpcEndpointConfig(true, tunnel.grpcAddr, false)
        // Both the working WebSocket and the gRPC endpoint get a wrong PSK; the proxy is expected
        // to answer 502 rather than relay anything.
        val proxy = LocalProxyServer({ TunnelEndpoint(wsUrl, null, "fallback") }, "", grpc, "wrong".toByteArray(), "com.ellavex.shell")
        try {
            val answer = viaProxy(proxy.start(), connect = false)
            assertTrue(answer, answer.startsWith("HTTP/1.1 502"))
        } finally {
            proxy.stop()
        }
    }

    @Test
    fun sealedDataOpensOnlyWithTheSameKeyAndDirection() {
        val salt = TunnelCrypto.randomBytes(32)
        val key = TunnelCrypto.deriveSessionKey(psk, salt)
        // Sealed with direction 1 under a key from psk and salt.
        val sealed = TunnelCrypto.seal(key, 1, "hello".toByteArray())
        assertArrayEquals("hello".toByteArray(), TunnelCrypto.open(key, 1, sealed))
        val otherKey = TunnelCrypto.deriveSessionKey("other".toByteArray(), salt)
        // Opening with the other direction, or with a key from another PSK and the same salt, must
        // throw GeneralSecurityException.
        for (attempt in listOf({ TunnelCrypto.open(key, 2, sealed) }, { TunnelCrypto.open(otherKey, 1, sealed) })) {
            try {
                attempt()
                fail("opened with the wrong key or direction")
            } catch (_: java.security.GeneralSecurityException) {
            }
        }
        // The same salt with different PSKs must give different auth values.
        assertNotEquals(TunnelCrypto.computeAuth(psk, salt).toList(), TunnelCrypto.computeAuth("other".toByteArray(), salt).toList())
    }

    @Test
    fun endpointSelectionProbesCandidatesElseFallsBack() {
        val wsOnHost = "ws://tunnel.test:${tunnel.webPort}/tunnel"
        val cf = CloudflareEndpointConfig(true, wsOnHost, listOf("127.0.0.2", "127.0.0.1"), "", 1_500, 2_000, 1, 1)
        val picked = TunnelEndpointSelector.select(cf, "ws://fallback.test/tunnel")
        assertEquals("cloudflare" to "127.0.0.1", picked.label to picked.selectedIp)
        // The returned dns must resolve the host to the chosen IP, so connections bypass normal
        // lookup.
        assertEquals("127.0.0.1", picked.dns!!.lookup("tunnel.test").single().hostAddress)

        val none = TunnelEndpointSelector.select(cf.copy(wsUrl = "ws://other.test:${tunnel.webPort}/t", candidateIps = listOf("127.0.0.2")), "ws://fallback.test/tunnel")
        assertEquals("fallback" to "ws://fallback.test/tunnel", none.label to none.wsUrl)
    }

    @Test
    fun aChangedConfigRestartsTheProxy() {
        // The second start uses identical arguments and must keep the same proxy port.
        assertTrue(TunnelManager.start(wsUrl, noCloudflare, noGrpc, psk, "com.ellavex.shell"))
        val first = ShadowProxyControllerImpl.port
        assertTrue(TunnelManager.start(wsUrl, noCloudflare, noGrpc, psk, "com.ellavex.shell"))
        assertEquals(first, ShadowProxyControllerImpl.port)

        // Only the PSK changes, yet a new proxy on another port is expected.
        assertTrue(TunnelManager.start(wsUrl, noCloudflare, noGrpc, "new".toByteArray(), "com.ellavex.shell"))
        assertNotEquals(first, ShadowProxyControllerImpl.port)
        try {
            // The old port must refuse connections, showing the earlier proxy was stopped.
            Socket("127.0.0.1", first).close()
            fail("old proxy still listening")
        } catch (_: java.net.ConnectException) {
        }
    }
}
