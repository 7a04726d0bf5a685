package com.ellavex.shell.splash

import android.content.Context
import com.ellavex.shell.config.SplashImage
import com.ellavex.shell.network.RacingHttp
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 开屏广告图片磁盘缓存。
 *
 * - 单文件存储：key=URL MD5，value=图片原始字节。文件名 = key。
 * - assets:// 与 file:// 路径不缓存。
 *
 * 读取流程（resolveSource）：
 *   URL → 磁盘命中 → "file://绝对路径"；未命中 → 原 URL
 * 写入流程（warmCache）：
 *   逐个下载，成功写入，失败跳过
 */
object SplashCache {
    private const val DIR = "splash"

    /**
     * Creates the directory whenever it is absent, so callers need no existence check before
     * reading or listing.
     */
    private fun dir(ctx: Context): File =
        File(ctx.filesDir, DIR).also { if (!it.exists()) it.mkdirs() }

    /** URL → 磁盘缓存 key（MD5 hex） */
    private fun keyFor(url: String): String {
        val md = MessageDigest.getInstance("MD5")
        // Each of the 16 digest bytes becomes two lowercase hex characters, so a key is always 32
        // characters; for example, byte 0x0a yields "0a".
        return md.digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /** 给定 URL 找磁盘文件；不存在、为空或非 http(s) 返回 null */
    fun cachedFileOf(ctx: Context, url: String): File? {
        // The "http" prefix also matches "https".
        if (!url.startsWith("http")) return null
        val f = File(dir(ctx), keyFor(url))
        // A zero-length file counts as a miss, and warmCache applies the same test, so an empty
        // file gets downloaded again.
        return if (f.exists() && f.length() > 0) f else null
    }

    /**
     * 把单张广告图的来源解析为最终要加载的地址。
     *
     * 1. assets:// 或 file://：原样返回
     * 2. 缓存命中（http）：返回 "file://绝对路径"
     * 3. 缓存未命中：返回原始 URL
     */
    fun resolveSource(ctx: Context, img: SplashImage): String {
        if (img.source.startsWith("assets://") || img.source.startsWith("file://")) return img.source
        val f = cachedFileOf(ctx, img.source) ?: return img.source
        return "file://${f.absolutePath}"
    }

    /**
     * 在 IO 线程下载并缓存所有 http 广告图（单路下载，无回退）。
     * 写入失败不抛。
     *
     * 之后删除不在本批次中的旧缓存文件及残留的 .tmp 文件。
     */
    suspend fun warmCache(ctx: Context, images: List<SplashImage>) = withContext(Dispatchers.IO) {
        for (s in images) {
            if (!s.source.startsWith("http")) continue
            val f = File(dir(ctx), keyFor(s.source))
            if (f.exists() && f.length() > 0) continue   // 已有，跳过
            // 单路下载：无回退
            val bytes = RacingHttp.downloadBytes(s.source)
            if (bytes != null) {
                try {
                    // Writing to ".tmp" first and renaming keeps a half-written file from
                    // appearing under the key name that readers look up.
                    val tmp = File(f.absolutePath + ".tmp")
                    tmp.writeBytes(bytes)
                    tmp.renameTo(f)
                } catch (e: Exception) { /* ignore */ }
            }
        }
        // 清理不在本批次的旧缓存文件（在上面的下载循环跑完后做）
        val keepKeys = images
            .filter { it.source.startsWith("http") }
            .map { keyFor(it.source) }
            .toSet()
        dir(ctx).listFiles()?.forEach { f ->
            if (f.name.endsWith(".tmp")) { f.delete(); return@forEach }
            // With an empty image list, keepKeys is empty and every cached file is deleted.
            if (f.name !in keepKeys) f.delete()
        }
    }
}
