/*
 * Runs a loopback HTTP proxy that relays each accepted connection through an encrypted tunnel.
 * start binds an ephemeral port and runs acceptLoop on the executor, and each client gets its own
 * task running handle. handle parses the request head, gets a Link from open, then pumps client
 * bytes into it while tunnel data comes back through onData. open tries the provider's endpoint,
 * then fallbackWsUrl (each through openWebSocket), then gRPC. stop closes the server and every
 * tracked client and shuts the executor down, after which it rejects new tasks.
 */
package com.ellavex.shell.network.tunnel

import com.ellavex.shell.log.AppLog
import com.ellavex.shell.network.tunnel.proto.TunnelFrame
import com.google.protobuf.ByteString
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString

/**
 * 本地代理: listens on 127.0.0.1 for the WebView. Each proxied connection (HTTP CONNECT, or a plain
 * request in absolute form) is relayed to its target through a tunnel: a websocket to the endpoint
 * that endpointProvider picks (then fallbackWsUrl), else the gRPC fallback when it is enabled.
 *
 * Every websocket message is one serialized TunnelFrame, with the handshake TunnelGrpcClient uses.
 */
class LocalProxyServer(
    private val endpointProvider: () -> TunnelEndpoint,
    private val fallbackWsUrl: String,
    private val grpc: GrpcEndpointConfig,
    private val psk: ByteArray,
    private val pkg: String,
) {
    private val TAG = AppLog.tag("LocalProxyServer")

    companion object {
        /** The target is a TCP host:port. */
        const val FLAG_TCP: Byte = 1
        // Applied per attempt, so one connection trying both websocket URLs and then gRPC can wait
        // up to three times this long.
        private const val HANDSHAKE_TIMEOUT_MS = 10_000L
    }

    /**
     * A common handle over either tunnel kind: send pushes client bytes, close tears the tunnel
     * down.
     */
    private class Link(val send: (ByteArray) -> Unit, val close: () -> Unit)

    @Volatile private var server: ServerSocket? = null
    /**
     * Tracked so stop can close sockets still being served; each connection task removes its own
     * socket when it ends.
     */
    private val clients = ConcurrentHashMap.newKeySet<Socket>()
    private val executor = Executors.newCachedThreadPool { r -> Thread(r, "tunnel-proxy").apply { isDaemon = true } }
    /**
     * A read timeout of 0 disables it for long-lived tunnels, and the 20 s ping keeps idle
     * websockets open. Clients with pinned DNS are derived from this one.
     */
    private val wsClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    /** @return the listening port, or -1 when it could not bind. */
    fun start(): Int = try {
        val socket = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        server = socket
        executor.execute { acceptLoop(socket) }
        socket.localPort
    } catch (e: IOException) {
        AppLog.w(TAG, "proxy bind failed", e)
        -1
    }

    fun stop() {
        runCatching { server?.close() }
        clients.forEach { runCatching { it.close() } }
        clients.clear()
        executor.shutdownNow()
    }

    private fun acceptLoop(socket: ServerSocket) {
        while (!socket.isClosed) {
            // accept throws once stop closes the socket, which ends the loop.
            val client = try { socket.accept() } catch (_: IOException) { return }
            clients += client
            executor.execute {
                try {
                    handle(client)
                } catch (e: Exception) {
                    AppLog.hotUpdateW(TAG, e) { "proxy connection failed" }
                } finally {
                    clients -= client
                    runCatching { client.close() }
                }
            }
        }
    }

    private fun handle(client: Socket) {
        val input = client.getInputStream()
        val out = client.getOutputStream()
        // A head that ends early or exceeds the size cap yields null, and the connection is
        // dropped without a reply.
        val lines = readHead(input)?.split("\r\n") ?: return
        val parts = lines.first().split(" ")
        // The request line must have method, target and version; anything shorter is dropped
        // silently.
        if (parts.size < 3) return
        val (method, uri, version) = parts
        val connect = method.equals("CONNECT", ignoreCase = true)
        val target: String
        var first = ByteArray(0)
        if (connect) {
            target = uri
        } else {
            // A plain request goes on in origin form, without the proxy's own headers and with Connection: close,
            // so the origin closes after its answer: this connection is piped to this one target.
            val u = runCatching { URI(uri) }.getOrNull()
            if (u?.host == null) {
                out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".toByteArray())
                return
            }
            target = "${u.host}:${if (u.port > 0) u.port else 80}"
            val path = u.rawPath.ifEmpty { "/" } + (u.rawQuery?.let { "?$it" } ?: "")
            val headers = lines.drop(1).filterNot {
                it.startsWith("Proxy-", ignoreCase = true) || it.startsWith("Connection:", ignoreCase = true)
            } + "Connection: close"
            // ISO-8859-1 turns each char back into one byte, undoing readHead's byte-to-char
            // reading so header bytes pass through unchanged.
            first = (listOf("$method $path $version") + headers).joinToString("\r\n", postfix = "\r\n\r\n")
                .toByteArray(Charsets.ISO_8859_1)
        }

        // A tunnel that fails its handshake also reports closing; only an open one ends the connection.
        val linked = AtomicBoolean(false)
        // Writes to out are locked because tunnel callbacks and this thread's replies can write
        // concurrently.
        val link = open(
            target,
            onData = { data -> runCatching { synchronized(out) { out.write(data); out.flush() } } },
            onClosed = { if (linked.get()) runCatching { client.close() } },
        )
        if (link == null) {
            AppLog.hotUpdateW(TAG) { "no tunnel for target=$target" }
            out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".toByteArray())
            return
        }
        linked.set(true)
        try {
            if (connect) {
                // The 200 reply goes out only once the tunnel is established, so the client starts
                // its own protocol over a working link.
                synchronized(out) { out.write("HTTP/1.1 200 Connection Established\r\n\r\n".toByteArray()); out.flush() }
            } else {
                link.send(first)
            }
            val buffer = ByteArray(16 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // Each send gets its own array, because buffer is reused on the next read.
                link.send(buffer.copyOf(read))
            }
        } finally {
            // Client EOF or a read error closes the tunnel; acceptLoop's finally then closes the
            // socket.
            link.close()
        }
    }

    /** The request head up to the blank line, read byte by byte so no body byte is consumed. */
    private fun readHead(input: InputStream): String? {
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) {
            val b = input.read()
            // Caps the head at 64 KiB; a stream that ends before the blank line also yields null.
            if (b < 0 || head.length > 64 * 1024) return null
            head.append(b.toChar())
        }
        return head.substring(0, head.length - 4)
    }

    private fun open(target: String, onData: (ByteArray) -> Unit, onClosed: () -> Unit): Link? {
        // If the provider throws, only the fallback URL is tried.
        val endpoint = runCatching(endpointProvider).getOrNull()
        // Blank URLs are skipped, and a fallback equal to the provider's URL is tried once, with
        // the provider's dns.
        val urls = listOfNotNull(endpoint?.let { it.wsUrl to it.dns }, fallbackWsUrl to null)
            .filter { it.first.isNotBlank() }
            .distinctBy { it.first }
        for ((wsUrl, dns) in urls) {
            openWebSocket(wsUrl, dns, target, onData, onClosed)?.let { return it }
        }
        // gRPC is tried only after every websocket URL failed, and only when enabled with an
        // address.
        if (!grpc.enabled || grpc.addr.isBlank()) return null
        val client = TunnelGrpcClient(grpc, psk, FLAG_TCP, target, pkg, onData, onClosed)
        client.connect()
        if (!client.awaitEstablished(HANDSHAKE_TIMEOUT_MS)) {
            client.close()
            return null
        }
        return Link(client::send, client::close)
    }

    private fun openWebSocket(
        wsUrl: String,
        dns: Dns?,
        target: String,
        onData: (ByteArray) -> Unit,
        onClosed: () -> Unit,
    ): Link? {
        val request = try { Request.Builder().url(wsUrl).build() } catch (_: IllegalArgumentException) { return null }
        // A fresh salt gives each stream its own session key; the salt and auth tag travel in the
        // first frame so the far end can derive the same key.
        val salt = TunnelCrypto.randomBytes(32)
        val key = TunnelCrypto.deriveSessionKey(psk, salt)
        val acked = CountDownLatch(1)
        // Set on OkHttp's listener thread and read here after acked.await, whose countDown/await
        // pairing makes the write visible.
        var established = false
        // A pinned dns gets a client derived from wsClient, keeping its timeouts and ping
        // interval.
        val client = dns?.let { wsClient.newBuilder().dns(it).build() } ?: wsClient
        val socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, bytes: okio.ByteString) {
                val plain = try {
                    // Direction 2 is the far end's direction; a frame that fails to parse or open
                    // cancels the socket.
                    TunnelCrypto.open(key, 2, TunnelFrame.parseFrom(bytes.toByteArray()).data.toByteArray())
                } catch (_: Exception) {
                    webSocket.cancel()
                    finish()
                    return
                }
                if (!established) {
                    // The first frame is the ack.
                    established = plain.isNotEmpty() && plain[0] == TunnelGrpcClient.ACK_OK
                    acked.countDown()
                    if (!established) webSocket.close(1000, null)
                } else if (plain.isNotEmpty()) {
                    onData(plain)
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                finish()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) {
                AppLog.hotUpdateW(TAG, t) { "ws failed url=$wsUrl target=$target" }
                finish()
            }

            // Releases a waiting handshake. onClosed fires only for an established tunnel, so a
            // failed attempt lets open move on to the next path.
            private fun finish() {
                acked.countDown()
                if (established) onClosed()
            }
        })
        // The hello is the flag byte followed by host:port in ASCII, sealed in direction 1; only
        // this first frame carries salt, auth and pkg.
        val hello = byteArrayOf(FLAG_TCP) + target.toByteArray(Charsets.US_ASCII)
        socket.send(
            TunnelFrame.newBuilder()
                .setSalt(ByteString.copyFrom(salt))
                .setAuth(ByteString.copyFrom(TunnelCrypto.computeAuth(psk, salt)))
                .setPkg(pkg)
                .setData(ByteString.copyFrom(TunnelCrypto.seal(key, 1, hello)))
                .build().toByteArray().toByteString()
        )
        // A timeout and a refusal both cancel the socket and return null.
        if (!acked.await(HANDSHAKE_TIMEOUT_MS, TimeUnit.MILLISECONDS) || !established) {
            socket.cancel()
            return null
        }
        AppLog.hotUpdateI(TAG) { "ws tunnel open url=$wsUrl target=$target" }
        // Later frames carry only data, each sealed afresh under the stream key.
        val send: (ByteArray) -> Unit = { data ->
            val frame = TunnelFrame.newBuilder().setData(ByteString.copyFrom(TunnelCrypto.seal(key, 1, data))).build()
            socket.send(frame.toByteArray().toByteString())
        }
        return Link(send, { socket.close(1000, null) })
    }
}
