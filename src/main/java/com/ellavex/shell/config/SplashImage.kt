package com.ellavex.shell.config

/** One splash image: assets://, file:// or http(s) source, shown for durationMs; clickUrl opens on tap. */
data class SplashImage(
    val source: String,
    val durationMs: Long,
    val clickUrl: String?,
)
