package com.ellavex.shell.config

/** Discovery decrypt descriptor. */
internal data class DiscoveryCrypto(val enabled: Boolean, val alg: String, val kid: String, val keySource: String)
