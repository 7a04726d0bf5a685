/*
 * Asks a configured HTTP endpoint whether a newer build exists, downloads the APK into the app
 * cache and hands it to the system package installer. check() adds the package name and current
 * version code to the endpoint, reads the JSON reply, and returns an AppUpdateInfo only when an
 * update with a download URL is offered. install() downloads to one fixed cache file and then
 * opens it through the FileProvider, and openDownloadedInstaller() reopens that same file later.
 * On Android O and above, without permission to request installs, both paths open the
 * unknown-sources settings screen and return false. Every activity start is posted to the main
 * looper.
 */
package com.ellavex.shell.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import com.ellavex.shell.config.AppConfig
import com.ellavex.shell.log.AppLog
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

object UpdateChecker {
    private val TAG = AppLog.tag("UpdateChecker")
    private const val CONNECT_TIMEOUT_MS = 2500
    private const val READ_TIMEOUT_MS = 3500
    private const val DOWNLOAD_BUFFER_SIZE = 64 * 1024
    private const val PROGRESS_EMIT_INTERVAL_MS = 250L

    /**
     * Returns 0 when the package lookup throws, so the server then receives version_code=0.
     */
    fun currentVersionCode(ctx: Context): Long {
        return try {
            val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode
            } else {
                legacyVersionCode(info)
            }
        } catch (_: Exception) {
            0L
        }
    }

    /**
     * A separate method keeps the deprecation suppression limited to the pre-P int field.
     */
    @Suppress("DEPRECATION")
    private fun legacyVersionCode(info: PackageInfo): Long {
        return info.versionCode.toLong()
    }

    /**
     * Blocks on the network, so call it off the main thread. It returns null for a blank endpoint,
     * any connection or JSON failure, or a reply that offers no update.
     */
    fun check(ctx: Context, config: AppConfig): AppUpdateInfo? {
        val endpoint = config.updateCheckUrl.trim()
        if (endpoint.isBlank()) return null
        return try {
            val checkUrl = withRuntimeQuery(
                endpoint = endpoint,
                packageName = ctx.packageName,
                versionCode = currentVersionCode(ctx),
            )
            AppLog.hotUpdateI(TAG) { "check url=$checkUrl" }
            val conn = (URL(checkUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                useCaches = false
            }
            conn.inputStream.use { input ->
                val body = BufferedReader(InputStreamReader(input, Charsets.UTF_8)).use { it.readText() }
                parse(body)
            }
        } catch (e: Exception) {
            AppLog.hotUpdateW(TAG, e) { "check failed" }
            null
        }
    }

    /**
     * The download runs on the calling thread before the installer is requested. The method
     * returns true only when the installer screen was posted. Any exception, including a non-2xx
     * download, is logged and yields false.
     */
    fun install(
        ctx: Context,
        downloadUrl: String,
        onProgress: ((DownloadProgress) -> Unit)? = null,
    ): Boolean {
        if (downloadUrl.isBlank()) return false
        return try {
            // Below O there is no per-app install permission, so the download goes ahead directly.
            // Otherwise, without that permission, only the settings screen opens and nothing is
            // downloaded.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                ctx.packageManager.canRequestPackageInstalls()
            ) {
                openInstaller(ctx, download(ctx, downloadUrl, onProgress))
            } else {
                startActivityOnMain(ctx,
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                        data = Uri.parse("package:${ctx.packageName}")
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    })
                false
            }
        } catch (e: Exception) {
            AppLog.w(TAG, "install failed", e)
            false
        }
    }

    /**
     * Reuses the APK left by an earlier install() without downloading again. It returns false when
     * that file is missing or empty.
     */
    fun openDownloadedInstaller(ctx: Context): Boolean {
        return try {
            openInstaller(ctx, cachedApk(ctx))
        } catch (e: Exception) {
            AppLog.w(TAG, "open downloaded installer failed", e)
            false
        }
    }

    /**
     * The permission check is repeated here because openDownloadedInstaller reaches this method
     * without passing through install().
     */
    private fun openInstaller(ctx: Context, apk: File): Boolean {
        if (!apk.exists() || apk.length() <= 0L) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !ctx.packageManager.canRequestPackageInstalls()
        ) {
            startActivityOnMain(ctx,
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    data = Uri.parse("package:${ctx.packageName}")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                })
            return false
        }
        // The authority must match a FileProvider declared as the package name plus
        // ".fileprovider", and its paths must cover cacheDir/updates. Otherwise getUriForFile
        // throws and the caller returns false.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", apk)
        startActivityOnMain(ctx,
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI without direct file
                // access.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        return true
    }

    /**
     * Writes to the single cached APK path, so each download replaces the previous one.
     */
    private fun download(
        ctx: Context,
        downloadUrl: String,
        onProgress: ((DownloadProgress) -> Unit)?,
    ): File {
        val target = cachedApk(ctx)
        target.parentFile?.mkdirs()
        val conn = (URL(downloadUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 5000
            readTimeout = 20000
            useCaches = false
        }
        try {
            val code = conn.responseCode
            // A non-2xx response throws before the target file is opened for writing.
            if (code !in 200..299) {
                throw IllegalStateException("download failed http=$code")
            }
            // The total is -1 when the size is unknown, which makes every percent -1.
            val totalBytes = contentLength(conn)
            var downloadedBytes = 0L
            // With an unknown size, percent stays -1 and equals lastPercent, so reports come only
            // from the interval. Because lastProgressAt starts at 0, the first chunk always
            // reports.
            var lastPercent = -1
            var lastProgressAt = 0L
            val buffer = ByteArray(DOWNLOAD_BUFFER_SIZE)
            // This 0-byte report lets listeners show the total before any data arrives.
            emitProgress(onProgress, downloadedBytes, totalBytes)
            conn.inputStream.use { input ->
                target.outputStream().use { output ->
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        downloadedBytes += read
                        val percent = percent(downloadedBytes, totalBytes)
                        val now = System.currentTimeMillis()
                        // Report only when the percentage changes or the interval has elapsed
                        if (percent != lastPercent ||
                            now - lastProgressAt >= PROGRESS_EMIT_INTERVAL_MS
                        ) {
                            emitProgress(onProgress, downloadedBytes, totalBytes)
                            lastPercent = percent
                            lastProgressAt = now
                        }
                    }
                }
            }
            // This final report delivers the last byte count even if the loop's throttle skipped
            // it.
            emitProgress(onProgress, downloadedBytes, totalBytes)
        } finally {
            conn.disconnect()
        }
        return target
    }

    /**
     * Missing fields fall back to defaults. Because a false has_update or a blank download_url
     * returns null, every returned info has hasUpdate set to true. A body that isn't JSON makes
     * JSONObject throw, and check() catches that.
     */
    private fun parse(body: String): AppUpdateInfo? {
        val json = JSONObject(body)
        val hasUpdate = json.optBoolean("has_update", false)
        val downloadUrl = json.optString("download_url", "")
        if (!hasUpdate || downloadUrl.isBlank()) return null
        return AppUpdateInfo(
            hasUpdate = true,
            forceUpdate = json.optBoolean("force_update", false),
            latestVersionCode = json.optLong("latest_version_code", 0L),
            latestVersionName = json.optString("latest_version_name", ""),
            downloadUrl = downloadUrl,
            message = json.optString("message", "\u53d1\u73b0\u65b0\u7248\u672c,\u8bf7\u66f4\u65b0\u540e\u7ee7\u7eed\u4f7f\u7528"),
        )
    }

    private fun cachedApk(ctx: Context): File {
        return File(File(ctx.cacheDir, "updates"), "ellavex_update.apk")
    }

    private fun withRuntimeQuery(endpoint: String, packageName: String, versionCode: Long): String {
        val separator = if (endpoint.contains("?")) "&" else "?"
        val params = buildList {
            if (!endpoint.contains("pkg=")) {
                add("pkg=${URLEncoder.encode(packageName, "UTF-8")}")
            }
            add("version_code=$versionCode")
        }
        return "$endpoint$separator${params.joinToString("&")}"
    }

    /**
     * Prefers the raw header parsed as a Long, which keeps sizes beyond the Int range. It falls
     * back to the Int contentLength, and values of 0 or below become -1.
     */
    private fun contentLength(conn: HttpURLConnection): Long {
        val headerLength = conn.getHeaderField("Content-Length")?.toLongOrNull()
        if (headerLength != null) return headerLength
        val streamLength = conn.contentLength
        return if (streamLength > 0) streamLength.toLong() else -1L
    }

    private fun emitProgress(
        onProgress: ((DownloadProgress) -> Unit)?,
        downloadedBytes: Long,
        totalBytes: Long,
    ) {
        onProgress?.invoke(
            DownloadProgress(
                downloadedBytes = downloadedBytes,
                totalBytes = totalBytes,
                percent = percent(downloadedBytes, totalBytes),
            )
        )
    }

    /**
     * For example, 3,500,000 of 7,000,000 bytes gives 50. The clamp keeps the result within 0..100
     * when more bytes arrive than the header announced.
     */
    private fun percent(downloadedBytes: Long, totalBytes: Long): Int {
        if (totalBytes <= 0) return -1
        return ((downloadedBytes * 100) / totalBytes).toInt().coerceIn(0, 100)
    }

    /**
     * Posting lets background callers, such as install() after its download, start activities. The
     * post returns before startActivity runs, so its failures escape the callers' try blocks, and
     * NEW_TASK is set because ctx need not be an Activity.
     */
    private fun startActivityOnMain(ctx: Context, intent: Intent) {
        Handler(Looper.getMainLooper()).post {
            ctx.startActivity(intent)
        }
    }
}
