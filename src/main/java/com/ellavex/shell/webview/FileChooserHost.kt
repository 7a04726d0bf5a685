package com.ellavex.shell.webview

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

/** Takes a page's `<input type=file>` request and hands the picked files back through callback. */
interface FileChooserHost {
    fun onShowFileChooser(callback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams?)
}
