package com.ellavex.shell.network.tunnel

import java.net.InetAddress
import okhttp3.Dns

/** Candidate-IP endpoint selection (TunnelEndpointSelector); zero limits take the selector's defaults. */
data class CloudflareEndpointConfig(
    val enabled: Boolean,
    val wsUrl: String,
    val candidateIps: List<String>,
    val selectedIp: String,
    val probeTimeoutMs: Long,
    val maxLatencyMs: Long,
    val minSpeedKBps: Long,
    val probeAttempts: Int,
)

/** The gRPC fallback end, addr as host:port. */
data class GrpcEndpointConfig(
    val enabled: Boolean,
    val addr: String,
    val tls: Boolean,
)

/** The websocket end to dial; dns, when set, pins the URL's host to the selected IP. */
data class TunnelEndpoint(
    val wsUrl: String,
    val dns: Dns?,
    val label: String,
    val selectedIp: String = "",
)

/** Resolves host to ip; every other name goes to the system resolver. */
class StaticHostDns(private val host: String, private val ip: String) : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        if (!hostname.equals(host, ignoreCase = true)) return Dns.SYSTEM.lookup(hostname)
        return listOf(InetAddress.getByName(ip))
    }
}
