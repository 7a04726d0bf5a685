/*
 * Extends the base WebView activity so that afterInitialLoad fetches remote configuration on the
 * IO dispatcher and reloads the page when the resolved target URL differs from the current one, or
 * when WebTraffic asks for a reload. Status changes reach an optional coloured status bar through
 * a RuntimeStatus listener, which is registered in onWebViewReady and removed in onDestroy. While
 * the activity lives, AppLog output is routed into InMemoryLogBuffer. When the base config enables
 * the bar, a long press opens a PSK-gated dialog: without the PSK only an encrypted log copy is
 * offered, and with it a debug menu appears.
 */
package com.ellavex.shell

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.text.InputType
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.ellavex.shell.config.AppConfig
import com.ellavex.shell.config.RemoteConfig
import com.ellavex.shell.connectivity.WebTraffic
import com.ellavex.shell.log.AppLog
import com.ellavex.shell.log.InMemoryLogBuffer
import com.ellavex.shell.status.RuntimeStatus
import com.ellavex.shell.status.RuntimeStatusLevel
import com.ellavex.shell.status.RuntimeStatusSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Tunnel app entry.
 *
 * Effective targetUrl can be overridden by remote config.
 */
class MainActivity : BaseMainActivity() {

    /**
     * Kept so a manual refresh reuses the config passed to afterInitialLoad; while null,
     * refreshRemoteConfig loads AppConfig afresh instead.
     */
    private var lastBaseConfig: AppConfig? = null
    /**
     * Holds the exact lambda instance that was added, so onDestroy can remove that same instance.
     */
    private var statusListener: ((RuntimeStatusSnapshot) -> Unit)? = null
    /**
     * Stays false until configureTunnelStatusBar runs, so renderTunnelStatus drops every snapshot
     * until then.
     */
    private var tunnelStatusBarEnabled: Boolean = false
    private var tunnelStatusBar: TextView? = null

    override fun afterInitialLoad(baseConfig: AppConfig) {
        lastBaseConfig = baseConfig
        // This only touches the bar if onWebViewReady has already assigned tunnelStatusBar;
        // otherwise visibility and long press stay as they are.
        configureTunnelStatusBar(baseConfig)
        RuntimeStatus.update(
            level = RuntimeStatusLevel.WORKING,
            title = "检查在线配置",
        )
        lifecycleScope.launch(Dispatchers.IO) {
            val resolved = RemoteConfig.resolve(this@MainActivity, baseConfig)
            // A blank or about:blank result ends the coroutine with no further status update, so
            // the status stays at the WORKING "checking online config" entry.
            val newUrl = resolved.targetUrl.takeIf { it.isNotBlank() && it != "about:blank" } ?: return@launch
            if (newUrl == currentTargetUrl) {
                RuntimeStatus.update(
                    level = RuntimeStatusLevel.OK,
                    title = "在线配置已同步",
                )
                // Even when the URL is unchanged, the resolved config is still applied if
                // WebTraffic reports that it needs a reload.
                if (WebTraffic.shouldReloadFor(this@MainActivity, resolved)) {
                    loadResolvedConfig(resolved, "remote sync")
                }
            } else {
                AppLog.i(TAG, "remote target updated")
                AppLog.hotUpdateI(TAG) { "remote target updated: $currentTargetUrl -> $newUrl" }
                loadResolvedConfig(resolved, "remote")
            }
        }
    }

    override fun onPullRefresh() {
        // Pull refresh passes showToast = false, so toasts are suppressed, and when no URL
        // resolves the page is reloaded instead.
        refreshRemoteConfig(showToast = false)
    }

    override fun onWebViewReady(webView: WebView) {
        // Every AppLog entry is copied into the buffer, which feeds the log dialog and the
        // encrypted export; onDestroy removes the sink.
        AppLog.setSink { level, tag, message, throwable ->
            InMemoryLogBuffer.append(level, tag, message, throwable)
        }
        tunnelStatusBar = findViewById(R.id.tunnel_status_bar)
        // Listeners may be called from any thread, so each snapshot is posted to the UI thread
        // before the view is touched.
        val listener: (RuntimeStatusSnapshot) -> Unit = { snapshot ->
            runOnUiThread { renderTunnelStatus(snapshot) }
        }
        statusListener = listener
        RuntimeStatus.addListener(listener)
    }

    override fun onDestroy() {
        statusListener?.let { RuntimeStatus.removeListener(it) }
        statusListener = null
        AppLog.setSink(null)
        super.onDestroy()
    }

    // -----------------------------------------------------------------
    // Remote config
    // -----------------------------------------------------------------

    private fun refreshRemoteConfig(showToast: Boolean) {
        RuntimeStatus.update(RuntimeStatusLevel.WORKING, "手动检查在线配置")
        lifecycleScope.launch(Dispatchers.IO) {
            val baseConfig = lastBaseConfig ?: AppConfig.load(this@MainActivity)
            val resolved = RemoteConfig.resolve(this@MainActivity, baseConfig)
            val newUrl = resolved.targetUrl.takeIf { it.isNotBlank() && it != "about:blank" }

            // The resolve step runs on IO, but the views, the toasts and the WebView calls below
            // all need the UI thread.
            runOnUiThread {
                // Cleared on every path, including refreshes started from the debug menu where no
                // swipe is in progress.
                swipeRefreshLayout?.isRefreshing = false

                if (newUrl == null) {
                    RuntimeStatus.update(RuntimeStatusLevel.WARN, "在线配置无有效网址")
                    if (showToast) Toast.makeText(this@MainActivity, "在线配置无有效网址", Toast.LENGTH_SHORT).show()
                    // Only the pull-refresh path reloads here; a menu-triggered refresh just shows
                    // the warning toast.
                    if (!showToast) webView.reload()
                    return@runOnUiThread
                }

                RuntimeStatus.update(RuntimeStatusLevel.OK, "在线配置已更新")
                if (showToast) Toast.makeText(this@MainActivity, "在线配置已更新", Toast.LENGTH_SHORT).show()
                // For example, if the same URL is resolved and WebTraffic wants no reload, a plain
                // reload is enough; a new URL, or the same URL with a reload requested, goes
                // through loadResolvedConfig.
                if (newUrl == currentTargetUrl && !WebTraffic.shouldReloadFor(this@MainActivity, resolved)) {
                    webView.reload()
                } else {
                    loadResolvedConfig(resolved, "manual remote")
                }
            }
        }
    }

    private fun configureTunnelStatusBar(config: AppConfig) {
        tunnelStatusBarEnabled = config.tunnelStatusBarEnabled
        tunnelStatusBar?.let { bar ->
            bar.visibility = if (tunnelStatusBarEnabled) View.VISIBLE else View.GONE
            bar.setOnLongClickListener(
                if (tunnelStatusBarEnabled) {
                    View.OnLongClickListener {
                        showTunnelDebugGate()
                        true
                    }
                } else {
                    // Passing null clears a long-press handler left from an earlier enabled
                    // config.
                    null
                }
            )
        }
    }

    private fun copyEncryptedLog() {
        val plain = InMemoryLogBuffer.dump()
        val encrypted = WebTraffic.encryptedDebugLog(plain)
        // A blank result is read as "no PSK available to encrypt with", so nothing reaches the
        // clipboard.
        if (encrypted.isBlank()) {
            Toast.makeText(this, "暂无可用 PSK,无法加密日志", Toast.LENGTH_SHORT).show()
            return
        }
        copyText("加速通道加密日志", encrypted)
    }

    private fun copyText(label: String, text: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(label, text)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show()
    }

    private fun renderTunnelStatus(snapshot: RuntimeStatusSnapshot) {
        // Checks the enabled flag as well as the view, because the bar can exist while it is
        // disabled and hidden.
        if (!tunnelStatusBarEnabled) return
        val bar = tunnelStatusBar ?: return
        val color = when (snapshot.level) {
            RuntimeStatusLevel.IDLE -> Color.rgb(68, 68, 68)
            RuntimeStatusLevel.WORKING -> Color.rgb(34, 82, 150)
            RuntimeStatusLevel.OK -> Color.rgb(28, 120, 72)
            RuntimeStatusLevel.WARN -> Color.rgb(156, 105, 22)
            RuntimeStatusLevel.ERROR -> Color.rgb(170, 45, 45)
        }
        bar.setBackgroundColor(color)
        bar.text = snapshot.title
    }

    private fun showTunnelDebugGate() {
        val input = EditText(this).apply {
            hint = "输入加速通道 PSK"
            // The password variation masks the PSK as it is typed.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            isSingleLine = true
            setPadding(32, 12, 32, 12)
        }
        AlertDialog.Builder(this)
            .setTitle("加速通道调试")
            .setMessage("输入正确 PSK 后才可使用调试功能。不输入时只能复制加密日志。")
            .setView(input)
            .setPositiveButton("进入调试") { _, _ ->
                if (WebTraffic.verifyDebugPsk(input.text?.toString().orEmpty())) {
                    // The debug menu is reachable only after verifyDebugPsk accepts the text; an
                    // empty field is passed as "".
                    showTunnelDebugMenu()
                } else {
                    Toast.makeText(this, "PSK 不正确", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("关闭", null)
            .setNeutralButton("复制加密日志") { _, _ ->
                copyEncryptedLog()
            }
            .show()
    }

    private fun showTunnelDebugMenu() {
        // The click handler matches on the label text, so any change to a label here must also be
        // made in the when branches.
        val options = arrayOf("查看状态", "查看日志", "清空日志", "在线更新", "刷新页面")
        AlertDialog.Builder(this)
            .setTitle("加速通道调试")
            .setItems(options) { _, which ->
                when (options[which]) {
                    "查看状态" -> showTunnelStatusDialog()
                    "查看日志" -> showLogDialog()
                    "清空日志" -> {
                        InMemoryLogBuffer.clear()
                        Toast.makeText(this, "日志已清空", Toast.LENGTH_SHORT).show()
                    }
                    "在线更新" -> refreshRemoteConfig(showToast = true)
                    "刷新页面" -> webView.reload()
                }
            }
            .setNegativeButton("关闭", null)
            .show()
    }

    private fun showLogDialog() {
        // The dump is taken once, so Copy copies the log as it was when the dialog opened, even if
        // the buffer has changed since.
        val log = InMemoryLogBuffer.dump()
        AlertDialog.Builder(this)
            .setTitle("运行日志")
            .setMessage(log)
            .setPositiveButton("复制") { _, _ -> copyText("运行日志", log) }
            .setNegativeButton("关闭", null)
            .setNeutralButton("清空") { _, _ -> InMemoryLogBuffer.clear() }
            .show()
    }

    private fun showTunnelStatusDialog() {
        val status = buildString {
            append("package=").append(packageName).append('\n')
            append("flavor=tunnel").append('\n')
            append("target=").append(currentTargetUrl).append('\n')
            append("status=").append(RuntimeStatus.current().title).append('\n')
            RuntimeStatus.current().detail.takeIf { it.isNotBlank() }?.let {
                append("detail=").append(it).append('\n')
            }
            append(WebTraffic.debugSummary())
        }.trim()
        AlertDialog.Builder(this)
            .setTitle("加速通道状态")
            .setMessage(status)
            .setNegativeButton("关闭", null)
            .setPositiveButton("在线更新") { _, _ -> refreshRemoteConfig(showToast = true) }
            .show()
    }

    companion object {
        /**
         * The tag goes through AppLog.tag, and every log call in this class uses it.
         */
        private val TAG: String = AppLog.tag("EllavexMain")
    }
}
