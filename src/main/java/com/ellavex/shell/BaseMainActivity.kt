/*
 * Runs a WebView shell activity. onCreate configures the WebView, lets subclasses attach bridges,
 * and picks a start URL from an intent extra or AppConfig. It then runs an update check on the IO
 * dispatcher before loading anything. A forced update swaps the page for a placeholder and shows a
 * non-cancelable dialog that downloads and installs through UpdateChecker; onResume compares the
 * installed version code and, once it has caught up, performs the deferred initial load. Page file
 * uploads flow through onShowFileChooser into an activity-result launcher that answers the stored
 * WebView callback. Downloads go to DownloadManager, and onDestroy tears down the dialog, WebView
 * and WebTraffic.
 */
package com.ellavex.shell

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.KeyEvent
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.ellavex.shell.config.AppConfig
import com.ellavex.shell.connectivity.WebTraffic
import com.ellavex.shell.log.AppLog
import com.ellavex.shell.update.AppUpdateInfo
import com.ellavex.shell.update.UpdateChecker
import com.ellavex.shell.webview.FileChooserHost
import com.ellavex.shell.webview.ShellChromeClient
import com.ellavex.shell.webview.ShellWebViewClient

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * WebView Shell 通用基类。
 *
 * 子类只需要提供布局并在 [onWebViewReady] 里实现业务桥接即可。
 */
open class BaseMainActivity : AppCompatActivity(), FileChooserHost {

    companion object {
        /**
         * Shared log tag for every AppLog call in this class.
         */
        private val TAG = AppLog.tag("EllavexMain")
    }

    /**
     * The layout must contain R.id.web_view, because onCreate assigns it to the lateinit webView;
     * R.id.swipe_refresh_layout is optional.
     */
    protected open fun layoutResId(): Int = R.layout.activity_main

    /**
     * Called once from onCreate after setupWebView and before any URL is loaded, so bridges added
     * here exist before the first page runs.
     */
    protected open fun onWebViewReady(webView: WebView) {
        // 子类按需实现
    }

    /**
     * Runs right after the initial prepareAndLoad, either from onCreate when no forced update is
     * pending or from onResume once a forced update is installed.
     */
    protected open fun afterInitialLoad(baseConfig: AppConfig) {
        // 初始页面加载后给子类的入口,默认 no-op。
    }

    /**
     * Default pull-to-refresh behaviour reloads whatever page the WebView currently shows.
     */
    protected open fun onPullRefresh() {
        webView.reload()
    }

    /**
     * Loads another config's target and may be called off the main thread: currentTargetUrl is set
     * on the caller's thread, while the load is posted to the UI thread. A blank or about:blank
     * target returns early and keeps the current page. The post is skipped if the activity is
     * finishing or destroyed.
     */
    protected fun loadResolvedConfig(config: AppConfig, reason: String) {
        val targetUrl = config.targetUrl
        if (targetUrl.isBlank() || targetUrl == "about:blank") {
            return
        }
        currentTargetUrl = targetUrl
        runOnUiThread {
            if (isFinishing || isDestroyed) {
                return@runOnUiThread
            }
            AppLog.hotUpdateI(TAG) { "load $reason target=$targetUrl" }
            WebTraffic.prepareAndLoad(this, webView, config, targetUrl)
        }
    }

    /**
     * Assigned in onCreate; reading it before then throws UninitializedPropertyAccessException.
     */
    protected lateinit var webView: WebView

    /**
     * Null when the layout has no refresh container, so every use goes through a safe call.
     */
    protected var swipeRefreshLayout: SwipeRefreshLayout? = null

    /** 当前加载的目标地址。 */
    protected var currentTargetUrl: String = "about:blank"

    /**
     * Pending WebView upload callback; it is answered and cleared by the launcher result, a
     * replacement chooser or a failed launch.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Photo output Uri handed to the camera; it becomes the upload result when the camera returns
     * RESULT_OK without data.
     */
    private var cameraImageUri: Uri? = null
    private var forcedUpdateDialog: AlertDialog? = null
    /**
     * Non-null while a forced update is waiting to be confirmed as installed; onResume reads it.
     */
    private var forcedUpdateInfo: AppUpdateInfo? = null
    /**
     * Saved by onCreate so finishForcedUpdateIfInstalled can resume with the same config and
     * target.
     */
    private var initialConfig: AppConfig? = null
    private var initialTarget: String = ""

    private val filePickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val callback = fileCallback ?: return@registerForActivityResult
        // Sources are checked in order: the single data Uri, then multi-select clipData, then the
        // camera Uri. For example, a camera shot returning OK with null data yields
        // [cameraImageUri], and a cancel yields null.
        val uris = if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            val dataUri = data?.data
            val clipData = data?.clipData
            when {
                dataUri != null -> arrayOf(dataUri)
                clipData != null -> Array(clipData.itemCount) { clipData.getItemAt(it).uri }
                else -> cameraImageUri?.let { arrayOf(it) }
            }
        } else {
            null
        }
        // The callback is always answered, with an empty array on cancel, and then both pending
        // fields are cleared for the next chooser.
        callback.onReceiveValue(uris ?: emptyArray())
        fileCallback = null
        cameraImageUri = null
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutResId())

        webView = findViewById(R.id.web_view)
        swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.apply {
            setOnRefreshListener { onPullRefresh() }
        }

        // Settings and clients must be in place before subclasses touch the WebView in
        // onWebViewReady.
        setupWebView()
        onWebViewReady(webView)
        val baseConfig = AppConfig.load(this)

        // Intent extra 优先,其次使用配置里的 targetUrl。
        val extraTarget = intent.getStringExtra("extra_target_url")
        // Any non-null extra wins, even a blank one. Otherwise a usable config targetUrl is used,
        // else about:blank; for example, no extra and an empty targetUrl gives about:blank.
        val target = extraTarget ?: baseConfig.targetUrl.takeIf { it.isNotBlank() && it != "about:blank" } ?: "about:blank"
        initialConfig = baseConfig
        initialTarget = target
        currentTargetUrl = target

        // The update check runs on IO and the UI work resumes on the main thread. A null result or
        // a non-forced update falls through to the normal load.
        lifecycleScope.launch {
            val forced = withContext(Dispatchers.IO) {
                UpdateChecker.check(this@BaseMainActivity, baseConfig)?.takeIf { it.forceUpdate }
            }
            if (forced != null) {
                showForcedUpdate(forced)
            } else {
                loadInitialWebView(baseConfig, target)
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            useWideViewPort = true
            loadWithOverviewMode = true
            cacheMode = WebSettings.LOAD_DEFAULT
            javaScriptCanOpenWindowsAutomatically = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // Appends a suffix to the default user agent, so servers see the stock agent plus this
            // marker.
            userAgentString = "$userAgentString EllavexShell/1.0"
            mediaPlaybackRequiresUserGesture = false
        }

        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookies are enabled per WebView, hence the instance argument.
            setAcceptThirdPartyCookies(webView, true)
        }

        webView.webViewClient = ShellWebViewClient(
            activity = this,
            onProgress = { loading -> swipeRefreshLayout?.isRefreshing = loading }
        )

        webView.webChromeClient = ShellChromeClient(this)

        // The file name is guessed from the URL, Content-Disposition and MIME type, and the file
        // is saved to public Downloads. Any exception from building or enqueueing the request only
        // shows a toast.
        webView.setDownloadListener { downloadUrl, _, contentDisposition, mimetype, _ ->
            try {
                val request = DownloadManager.Request(Uri.parse(downloadUrl)).apply {
                    setMimeType(mimetype)
                    val fileName = URLUtil.guessFileName(downloadUrl, contentDisposition, mimetype)
                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    allowScanningByMediaScanner()
                }
                (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
            } catch (_: Exception) {
                Toast.makeText(this, "下载失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Shared initial-load path; it resets currentTargetUrl, which showForcedUpdate had set to
     * about:blank.
     */
    private fun loadInitialWebView(baseConfig: AppConfig, target: String) {
        currentTargetUrl = target
        AppLog.i(TAG, "load webview")
        AppLog.hotUpdateI(TAG) { "load target=$target, assetTarget=${baseConfig.targetUrl}" }
        WebTraffic.prepareAndLoad(this, webView, baseConfig, target)
        afterInitialLoad(baseConfig)
    }

    /**
     * Returns true only when forced info exists, its latestVersionCode is positive and the
     * installed code has reached it. For example, latest 12 and current 11 keeps the dialog; after
     * installing 12, onResume dismisses it and loads the saved target, falling back to the config
     * URL.
     */
    private fun finishForcedUpdateIfInstalled(): Boolean {
        val info = forcedUpdateInfo ?: return false
        if (info.latestVersionCode <= 0) return false
        val currentCode = UpdateChecker.currentVersionCode(this)
        if (currentCode < info.latestVersionCode) return false

        forcedUpdateDialog?.dismiss()
        forcedUpdateDialog = null
        forcedUpdateInfo = null

        val baseConfig = initialConfig ?: AppConfig.load(this)
        val target = initialTarget.takeIf { it.isNotBlank() && it != "about:blank" }
            ?: baseConfig.targetUrl.takeIf { it.isNotBlank() && it != "about:blank" }
            ?: "about:blank"
        loadInitialWebView(baseConfig, target)
        return true
    }

    private fun showForcedUpdate(info: AppUpdateInfo) {
        // Info is stored before the isShowing check, so a repeat call still updates what onResume
        // compares against.
        forcedUpdateInfo = info
        if (forcedUpdateDialog?.isShowing == true) return
        currentTargetUrl = "about:blank"
        webView.loadDataWithBaseURL(
            null,
            """
            <html><head><meta name="viewport" content="width=device-width,initial-scale=1"></head>
            <body style="font-family:sans-serif;padding:28px;color:#222;">
              <h3>发现新版本</h3>
              <p>请更新后继续使用。</p>
            </body></html>
            """.trimIndent(),
            "text/html",
            "UTF-8",
            null
        )

        val message = TextView(this).apply {
            text = updateMessage(info)
            setTextColor(0xDE000000.toInt())
            textSize = 15f
        }
        val progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progress = 0
            isVisible = false
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(16)
            }
        }
        val progressText = TextView(this).apply {
            text = ""
            setTextColor(0x99000000.toInt())
            textSize = 13f
            isVisible = false
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(8)
            }
        }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(4), dp(4), dp(4), 0)
            addView(message)
            addView(progressBar)
            addView(progressText)
        }

        // The positive button gets a null listener here and its real listener in
        // setOnShowListener, which keeps AlertDialog from dismissing on click;
        // setCancelable(false) also blocks back.
        val dialog = AlertDialog.Builder(this)
            .setTitle("发现新版本")
            .setView(content)
            .setCancelable(false)
            .setPositiveButton("立即更新", null)
            .create()
        dialog.setOnShowListener {
            val positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            // Per-show flag: after a successful download, a click reopens the installer instead of
            // downloading again.
            var installReady = false
            positive.setOnClickListener {
                if (installReady) {
                    if (!UpdateChecker.openDownloadedInstaller(this)) {
                        progressText.text = "安装界面打开失败, 请重新下载。"
                        positive.text = "立即更新"
                        installReady = false
                    }
                    return@setOnClickListener
                }

                // The button is disabled during the download so repeated taps cannot start
                // parallel installs.
                positive.isEnabled = false
                positive.text = "下载中"
                progressBar.isVisible = true
                progressBar.isIndeterminate = true
                progressText.isVisible = true
                progressText.text = "正在准备下载..."
                // install runs on IO, and each progress callback and the final result are
                // marshalled back to the UI thread.
                lifecycleScope.launch(Dispatchers.IO) {
                    val ok = UpdateChecker.install(this@BaseMainActivity, info.downloadUrl) { downloadProgress ->
                        runOnUiThread {
                            // The bar is determinate only when the total size is known and percent
                            // is non-negative; otherwise it stays indeterminate and shows bytes
                            // received so far.
                            if (downloadProgress.totalBytes > 0 && downloadProgress.percent >= 0) {
                                progressBar.isIndeterminate = false
                                progressBar.progress = downloadProgress.percent
                                progressText.text = "正在下载 ${downloadProgress.percent}% (${formatBytes(downloadProgress.downloadedBytes)} / ${formatBytes(downloadProgress.totalBytes)})"
                            } else {
                                progressBar.isIndeterminate = true
                                progressText.text = "正在下载 ${formatBytes(downloadProgress.downloadedBytes)}"
                            }
                        }
                    }
                    runOnUiThread {
                        if (ok) {
                            installReady = true
                            positive.isEnabled = true
                            positive.text = "重新打开安装"
                            progressBar.isIndeterminate = false
                            progressBar.progress = 100
                            progressText.text = "下载完成, 请按系统提示安装。如未弹出安装界面, 请点重新打开安装。"
                        } else {
                            positive.isEnabled = true
                            positive.text = "立即更新"
                            progressBar.isIndeterminate = false
                            progressText.text = "下载失败, 请重试。如系统要求权限, 请允许安装未知应用后再返回更新。"
                        }
                    }
                }
            }
        }
        forcedUpdateDialog = dialog
        dialog.show()
    }

    /**
     * Appends a version line using the name if it is non-blank, else the code if it is positive,
     * else nothing. For example, an empty name with code 7 adds a line ending in 7.
     */
    private fun updateMessage(info: AppUpdateInfo): String {
        val label = (info.latestVersionName.takeIf { it.isNotBlank() }
            ?: info.latestVersionCode.takeIf { it > 0 }?.toString())
            ?.let { "\n\u7248\u672c: $it" }
            .orEmpty()
        return "${info.message}$label"
    }

    /**
     * Converts dp to pixels rounding half up; at density 1.5, 16 gives 24.0 + 0.5, truncated to
     * 24.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Each step divides by 1024: 1536 gives 1.5 KB, 5242880 gives 5.0 MB, and negatives print 0 B.
     * format uses the default locale, so the decimal separator can vary.
     */
    internal fun formatBytes(bytes: Long): String {
        if (bytes < 1024) return "${bytes.coerceAtLeast(0)} B"
        val kb = bytes / 1024.0
        if (kb < 1024) return "%.1f KB".format(kb)
        val mb = kb / 1024.0
        if (mb < 1024) return "%.1f MB".format(mb)
        return "%.1f GB".format(mb / 1024.0)
    }

    override fun onShowFileChooser(
        callback: ValueCallback<Array<Uri>>,
        params: WebChromeClient.FileChooserParams?
    ) {
        // An earlier unanswered callback is completed with an empty array before being replaced.
        fileCallback?.onReceiveValue(emptyArray())
        fileCallback = callback

        val fileIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = params?.acceptTypes?.firstOrNull()?.takeIf { it.isNotBlank() } ?: "*/*"
            addCategory(Intent.CATEGORY_OPENABLE)
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)
        }

        val cameraIntent = createCameraIntent()

        val chooser = Intent(Intent.ACTION_CHOOSER).apply {
            putExtra(Intent.EXTRA_INTENT, fileIntent)
            putExtra(Intent.EXTRA_TITLE, "选择文件")
            // The camera is offered as an extra chooser entry only if its intent could be built.
            cameraIntent?.let { putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(it)) }
        }

        try {
            filePickerLauncher.launch(chooser)
        } catch (_: Exception) {
            // If the chooser cannot launch, the page still receives an empty answer.
            fileCallback?.onReceiveValue(emptyArray())
            fileCallback = null
        }
    }

    /**
     * Writes to a timestamped jpg in an upload folder under external cache, or internal cache when
     * that is null. The Uri comes from FileProvider with authority packageName.fileprovider, which
     * must match a provider declared in the manifest. Any failure returns null, leaving only the
     * file picker.
     */
    private fun createCameraIntent(): Intent? {
        return try {
            val photoDir = File(externalCacheDir ?: cacheDir, "upload")
            if (!photoDir.exists()) photoDir.mkdirs()
            val photoFile = File(photoDir, "img_${System.currentTimeMillis()}.jpg")
            cameraImageUri = FileProvider.getUriForFile(
                this,
                "$packageName.fileprovider",
                photoFile,
            )
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
        } catch (_: Exception) {
            null
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back walks the WebView history first and only reaches the activity when none remains.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        // Re-checked on every resume, so returning from the system installer continues into the
        // app.
        finishForcedUpdateIfInstalled()
    }

    override fun onDestroy() {
        // Dismissed first so the dialog window does not outlive the activity.
        forcedUpdateDialog?.dismiss()
        forcedUpdateDialog = null
        // Teardown exceptions are swallowed so that super.onDestroy always runs.
        try {
            webView.apply {
                stopLoading()
                removeAllViews()
                destroy()
            }
        } catch (_: Exception) {
        }
        try {
            WebTraffic.stop()
        } catch (_: Exception) {
        }
        super.onDestroy()
    }
}
