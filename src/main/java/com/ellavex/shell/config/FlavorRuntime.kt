package com.ellavex.shell.config

/**
 * Whether runtime cache routes are permitted.
 */
internal object FlavorRuntime {

    /**
     * Fixed at true, so runtime cache routes are always permitted.
     */
    const val useRuntimeCache: Boolean = true
}
