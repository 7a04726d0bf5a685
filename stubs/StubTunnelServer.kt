// Stub of the tunnel server, which can't be had here: a websocket end and a gRPC TunnelService end
// that check each stream's auth, derive the session key, open the target and relay bytes both
// ways, plus /api/tunnel/probe?bytes=N for the endpoint probe. All on 127.0.0.1.
package stubs

import com.ellavex.shell.network.tunnel.TunnelCrypto
import com.ellavex.shell.network.tunnel.proto.TunnelFrame
import com.ellavex.shell.network.tunnel.proto.TunnelServiceGrpc
import com.google.protobuf.ByteString
import io.grpc.InsecureServerCredentials
import io.grpc.Server
import io.grpc.Status
import io.grpc.okhttp.OkHttpServerBuilder
import io.grpc.stub.StreamObserver
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.security.MessageDigest
import kotlin.concurrent.thread
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString.Companion.toByteString

class StubTunnelServer(private val psk: ByteArray) {
    private val web = MockWebServer()
    private lateinit var grpc: Server

    val webPort: Int get() = web.port
    val grpcAddr: String get() = "127.0.0.1:${grpc.port}"

    fun start(): StubTunnelServer {
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl
                if (url?.encodedPath == "/api/tunnel/probe") {
                    val bytes = url.queryParameter("bytes")?.toIntOrNull() ?: 0
                    return MockResponse().setBody(Buffer().write(ByteArray(bytes)))
                }
                return MockResponse().withWebSocketUpgrade(WsEnd())
            }
        }
        web.start(InetAddress.getByName("127.0.0.1"), 0)
        grpc = OkHttpServerBuilder.forPort(0, InsecureServerCredentials.create()).addService(GrpcEnd()).build().start()
        return this
    }

    fun shutdown() {
        runCatching { web.shutdown() }
        grpc.shutdownNow()
    }

    /** One stream: the first frame authenticates and names the target; then bytes flow both ways. */
    private inner class Session(
        private val send: (TunnelFrame) -> Unit,
        private val close: (refused: Boolean) -> Unit,
    ) {
        @Volatile private var key: ByteArray? = null
        @Volatile private var socket: Socket? = null

        fun onFrame(frame: TunnelFrame) {
            val k = key ?: return handshake(frame)
            try {
                socket?.getOutputStream()?.write(TunnelCrypto.open(k, 1, frame.data.toByteArray()))
            } catch (e: Exception) {
                finish()
            }
        }

        private fun handshake(frame: TunnelFrame) {
            val salt = frame.salt.toByteArray()
            if (salt.isEmpty() || !MessageDigest.isEqual(frame.auth.toByteArray(), TunnelCrypto.computeAuth(psk, salt))) {
                close(true)
                return
            }
            val k = TunnelCrypto.deriveSessionKey(psk, salt)
            key = k
            val hello = TunnelCrypto.open(k, 1, frame.data.toByteArray())
            val target = String(hello, 1, hello.size - 1, Charsets.US_ASCII)
            val s = runCatching { Socket(target.substringBeforeLast(':'), target.substringAfterLast(':').toInt()) }.getOrNull()
            if (s == null) {
                reply(k, byteArrayOf(1))
                close(false)
                return
            }
            socket = s
            reply(k, byteArrayOf(0))
            thread(isDaemon = true, name = "stub-tunnel-relay") {
                val buffer = ByteArray(16 * 1024)
                try {
                    while (true) {
                        val read = s.getInputStream().read(buffer)
                        if (read < 0) break
                        reply(k, buffer.copyOf(read))
                    }
                } catch (_: IOException) {
                }
                finish()
            }
        }

        private fun reply(k: ByteArray, data: ByteArray) =
            send(TunnelFrame.newBuilder().setData(ByteString.copyFrom(TunnelCrypto.seal(k, 2, data))).build())

        fun finish() {
            runCatching { socket?.close() }
            close(false)
        }
    }

    private inner class WsEnd : WebSocketListener() {
        private lateinit var session: Session

        override fun onOpen(webSocket: WebSocket, response: Response) {
            session = Session(
                { webSocket.send(it.toByteArray().toByteString()) },
                { refused -> webSocket.close(if (refused) 1008 else 1000, null) },
            )
        }

        override fun onMessage(webSocket: WebSocket, bytes: okio.ByteString) {
            session.onFrame(TunnelFrame.parseFrom(bytes.toByteArray()))
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = session.finish()

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = session.finish()
    }

    private inner class GrpcEnd : TunnelServiceGrpc.TunnelServiceImplBase() {
        override fun connect(responseObserver: StreamObserver<TunnelFrame>): StreamObserver<TunnelFrame> {
            val session = Session(
                { synchronized(responseObserver) { responseObserver.onNext(it) } },
                { refused ->
                    runCatching {
                        synchronized(responseObserver) {
                            if (refused) responseObserver.onError(Status.UNAUTHENTICATED.asException())
                            else responseObserver.onCompleted()
                        }
                    }
                },
            )
            return object : StreamObserver<TunnelFrame> {
                override fun onNext(value: TunnelFrame) = session.onFrame(value)
                override fun onError(t: Throwable) = session.finish()
                override fun onCompleted() = session.finish()
            }
        }
    }
}
