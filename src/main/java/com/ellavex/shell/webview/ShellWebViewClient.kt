package com.ellavex.shell.webview

import android.app.Activity
import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

/** Reports page loading (true on start, false when finished) to onProgress. */
class ShellWebViewClient(
    val activity: Activity,
    private val onProgress: (Boolean) -> Unit,
) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        onProgress(true)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        onProgress(false)
    }
}
