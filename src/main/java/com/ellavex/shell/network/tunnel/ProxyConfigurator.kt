package com.ellavex.shell.network.tunnel

import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import com.ellavex.shell.log.AppLog

/** Points the app's WebViews at the local proxy through androidx.webkit's proxy override. */
object ProxyConfigurator {
    private val TAG = AppLog.tag("ProxyConfigurator")

    fun isSupported(): Boolean =
        runCatching { WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE) }.getOrDefault(false)

    fun apply(port: Int): Boolean = try {
        val config = ProxyConfig.Builder().addProxyRule("127.0.0.1:$port").build()
        // true means only that the override request was accepted; the log line comes later, from
        // the completion callback.
        ProxyController.getInstance().setProxyOverride(config, Runnable::run) {
            AppLog.i(TAG, "proxy override set port=$port")
        }
        true
    } catch (e: Exception) {
        AppLog.w(TAG, "proxy override failed", e)
        false
    }

    fun clear() {
        runCatching { ProxyController.getInstance().clearProxyOverride(Runnable::run) {} }
    }
}
