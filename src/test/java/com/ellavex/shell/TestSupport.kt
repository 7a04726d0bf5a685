package com.ellavex.shell

import android.content.Context
import android.os.Looper
import android.webkit.WebView
import com.ellavex.shell.config.AppConfig
import java.io.File
import java.nio.file.Files
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until cond holds; background work (IO coroutines, the tunnel) runs meanwhile. */
fun waitFor(what: String, timeoutMs: Long = 20_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what\n" + com.ellavex.shell.log.InMemoryLogBuffer.dump())
        Thread.sleep(20)
    }
}

fun loadedUrl(activity: BaseMainActivity): String? =
    shadowOf(activity.findViewById<WebView>(R.id.web_view)).lastLoadedUrl

/** A copy of stubs/files to edit for one test, served by StubHttpServer. */
fun stubFiles(edit: (File) -> Unit = {}): File {
    val dir = Files.createTempDirectory("stub-files").toFile()
    File("stubs/files").copyRecursively(dir)
    edit(dir)
    return dir
}

/** Stores json as the cached resolved config, as RemoteConfig would. */
fun cacheConfig(ctx: Context, json: String) {
    AppConfig.prefs(ctx).edit().putString(AppConfig.KEY_LAST_RESOLVED, json).commit()
}

/** FileProvider caches its roots per authority for the process; Robolectric gives each test new folders. */
fun resetFileProviderRoots() {
    val cache = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
    (cache.get(null) as MutableMap<*, *>).clear()
}
