/*
 * Opens one gRPC bidirectional stream to a tunnel endpoint and carries encrypted bytes over it.
 * connect builds the channel, attaches an InboundObserver and sends a first frame with salt, auth,
 * pkg and the sealed flag plus target. The first inbound frame that opens to a leading ACK_OK byte
 * marks the stream established and releases awaitEstablished; later frames go to onData, while
 * send seals outgoing bytes. A decrypt failure, stream error or bad ack goes through fail, which
 * wakes waiters and shuts down through triggerClosed.
 */
package com.ellavex.shell.network.tunnel

import com.ellavex.shell.log.AppLog
import com.ellavex.shell.network.tunnel.proto.TunnelFrame
import com.ellavex.shell.network.tunnel.proto.TunnelServiceGrpc
import com.ellavex.shell.status.RuntimeStatus
import com.ellavex.shell.status.RuntimeStatusLevel
import com.google.protobuf.ByteString
import io.grpc.ManagedChannel
import io.grpc.ManagedChannelBuilder
import io.grpc.stub.StreamObserver
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * gRPC 兜底客户端
 *
 * - 每个新的 gRPC stream 内都发送一对 (salt, auth)
 * - 握手成功后，该 stream 内 data 全部用会话密钥加解密
 */
class TunnelGrpcClient(
    private val config: GrpcEndpointConfig,
    private val psk: ByteArray,
    private val flag: Byte,
    val target: String,
    private val pkg: String,
    private val onData: (ByteArray) -> Unit,
    private val onClosed: () -> Unit
) {
    private val TAG = AppLog.tag("TunnelGrpcClient")
    companion object {
        const val ACK_OK: Byte = 0
    }

    /**
     * Each instance draws a new 32-byte salt, so every stream derives its own session key from psk
     * and this salt.
     */
    private val salt: ByteArray = TunnelCrypto.randomBytes(32)
    private val sessionKey: ByteArray = TunnelCrypto.deriveSessionKey(psk, salt)

    private var channel: ManagedChannel? = null
    private var outbound: StreamObserver<TunnelFrame>? = null

    /**
     * close sets this without calling onClosed, so after close a later fail or onCompleted skips
     * onClosed too.
     */
    @Volatile private var closed: Boolean = false
    @Volatile private var established: Boolean = false

    /**
     * Counted down on ack, fail or onCompleted; further countDown calls on a zero latch do
     * nothing.
     */
    private val establishedLatch = CountDownLatch(1)

    private fun fail() {
        // 唤醒 awaitEstablished 的等待方，而不是阻塞到超时
        establishedLatch.countDown()
        triggerClosed()
    }

    /**
     * Splits at the last colon so "[::1]:443" gives host "::1" and port 443, while ":443",
     * "host:0" or "host:abc" give null.
     */
    private fun parseHostPort(addr: String): Pair<String, Int>? {
        val idx = addr.lastIndexOf(':')
        if (idx <= 0) return null
        val host = addr.substring(0, idx).trim().trim('[', ']')
        val port = addr.substring(idx + 1).toIntOrNull() ?: return null
        if (host.isBlank() || port <= 0) return null
        return host to port
    }

    private fun triggerClosed() {
        if (closed) return
        closed = true
        try { onClosed() } catch (_: Throwable) {}
        // shutdownNow cancels the stream without first half-closing the outbound side.
        try { channel?.shutdownNow() } catch (_: Throwable) {}
    }

    /**
     * 等待首个 ack 成功。
     *
     * @return `true` 表示握手成功；`false` 表示握手失败/超时/未建立。
     */
    fun awaitEstablished(timeoutMs: Long): Boolean {
        // The latch result is ignored. A timeout or fail() both return false because established
        // was never set; onCompleted releases the latch as fail() does.
        establishedLatch.await(timeoutMs, TimeUnit.MILLISECONDS)
        AppLog.hotUpdateI(TAG) { "grpc awaitEstablished established=$established target=$target timeoutMs=$timeoutMs" }
        return established
    }

    fun connect() {
        // An unparsable address still goes through fail, so onClosed runs and awaitEstablished
        // returns false with no channel built.
        val (host, port) = parseHostPort(config.addr) ?: run {
            fail()
            return
        }

        AppLog.hotUpdateI(TAG) { "connect grpc addr=${config.addr} tls=${config.tls} pkg=$pkg flag=$flag target=$target pskLen=${psk.size}" }
        RuntimeStatus.update(RuntimeStatusLevel.WORKING, "加速通道兜底连接中")

        val builder = ManagedChannelBuilder.forAddress(host, port)
        if (config.tls) {
            builder.useTransportSecurity()
        } else {
            builder.usePlaintext()
        }

        val ch = builder.build()
        channel = ch

        val stub = TunnelServiceGrpc.newStub(ch)
        // Until this assignment send has nothing to write to, because outbound is still null.
        outbound = stub.connect(InboundObserver())

        // 首帧：携带 salt/auth/pkg，并在 data 内发送 flag 与 target
        val plain = byteArrayOf(flag) + target.toByteArray(Charsets.US_ASCII)
        // Outgoing frames always pass 1 to seal, and inbound frames pass 2 to open, under the same
        // session key.
        val payload = TunnelCrypto.seal(sessionKey, 1, plain)

        // Only this frame carries salt, auth and pkg; frames from send carry data alone.
        outbound?.onNext(
            TunnelFrame.newBuilder()
                .setSalt(ByteString.copyFrom(salt))
                .setAuth(ByteString.copyFrom(TunnelCrypto.computeAuth(psk, salt)))
                .setPkg(pkg)
                .setData(ByteString.copyFrom(payload))
                .build()
        )
    }

    fun send(data: ByteArray) {
        if (closed) return

        // send does not wait for established, so bytes sent before the ack are sealed and written
        // to the same stream.
        val payload = TunnelCrypto.seal(sessionKey, 1, data)

        try {
            outbound?.onNext(
                TunnelFrame.newBuilder()
                    .setData(ByteString.copyFrom(payload))
                    .build()
            )
        } catch (_: Throwable) {
            fail()
        }
    }

    fun close() {
        if (closed) return
        // Half-closes the outbound stream with onCompleted before shutting down, which
        // triggerClosed does not do.
        closed = true
        try { outbound?.onCompleted() } catch (_: Throwable) {}
        try { channel?.shutdownNow() } catch (_: Throwable) {}
    }

    private inner class InboundObserver : StreamObserver<TunnelFrame> {
        override fun onNext(value: TunnelFrame) {
            // 收到任何回包都应该是已握手后的加密数据
            val plain = try {
                TunnelCrypto.open(sessionKey, 2, value.data.toByteArray())
            } catch (_: Throwable) {
                fail()
                return
            }

            // The first opened frame decides the handshake: plain [0, …] sets established, while
            // an empty frame or one starting with 1 sets ERROR status and calls fail.
            if (!established) {
                // 首包视作 ack
                if (plain.isNotEmpty() && plain[0] == ACK_OK) {
                    established = true
                    establishedLatch.countDown()
                    AppLog.hotUpdateI(TAG) { "grpc ack ok target=$target" }
                    RuntimeStatus.update(RuntimeStatusLevel.OK, "加速通道已连接")
                    return
                }
                AppLog.hotUpdateW(TAG) { "grpc ack failed target=$target bytes=${plain.size}" }
                RuntimeStatus.update(RuntimeStatusLevel.ERROR, "加速通道目标失败")
                fail()
                return
            }

            // After establishment, frames that open to zero bytes are dropped instead of being
            // passed to onData.
            if (plain.isNotEmpty()) {
                onData(plain)
            }
        }

        override fun onError(t: Throwable) {
            AppLog.hotUpdateW(TAG, t) { "grpc onError target=$target" }
            fail()
        }

        override fun onCompleted() {
            AppLog.hotUpdateI(TAG) { "grpc onCompleted target=$target" }
            // Completed before the ack: awaitEstablished returns false at once.
            establishedLatch.countDown()
            triggerClosed()
        }
    }
}
