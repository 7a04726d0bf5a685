/*
 * This defines a contract whose arguments and results are only strings, booleans or ints. Several
 * methods take or return JSON text and declare JSONException. WebSocket calls are keyed by the
 * string id that wsOpen returns, and wsPoll can be interrupted while it waits up to timeoutMs.
 */
package com.ellavex.shell.config

import org.json.JSONException

interface EllavexBridge {
    fun sourceUrl(): String
    fun packageName(): String
    fun log(message: String)
    fun fetch(url: String): String
    @Throws(JSONException::class)
    fun http(requestJson: String): String
    fun wsOpen(url: String, headersJson: String): String
    fun wsSend(id: String, text: String): Boolean
    @Throws(InterruptedException::class, JSONException::class)
    fun wsPoll(id: String, timeoutMs: Int): String
    fun wsClose(id: String, code: Int, reason: String): Boolean
    fun listFiles(path: String): String
    fun readFile(path: String): String
    fun deleteFile(path: String): Boolean
    fun writeFile(path: String, content: String): Boolean
    @Throws(JSONException::class)
    fun aesGcmDecrypt(requestJson: String): String
    fun setDiscoveryUrls(json: String)
    fun setTunnelConfig(json: String)
    fun tunnelConfig(): String
}
