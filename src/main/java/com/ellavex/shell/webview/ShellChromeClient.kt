/*
 * Forwards WebView file chooser requests to the host and returns true, which hands ownership of
 * the callback to the host, who must eventually invoke it.
 */
package com.ellavex.shell.webview

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

class ShellChromeClient(private val host: FileChooserHost) : WebChromeClient() {

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        host.onShowFileChooser(filePathCallback, fileChooserParams)
        return true
    }
}
