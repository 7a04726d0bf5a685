/*
 * Tests the splash screen and how it hands off to MainActivity, then MainActivity's choice of URL
 * and its WebView hooks. The WebView hooks covered are back navigation, the file chooser and
 * downloads. The last test checks startup config precedence. Tests that need the network start
 * StubHttpServer or a MockWebServer. Activities are built with Robolectric, and time moves only
 * through waitFor, which idles the looper until a condition holds, or idleFor, which advances the
 * looper clock. Preferences written by cacheConfig, or by an earlier activity in the same test,
 * decide what a later AppConfig.load returns.
 */
package com.ellavex.shell

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.ImageView
import org.robolectric.RuntimeEnvironment
import com.ellavex.shell.config.AppConfig
import com.ellavex.shell.config.SplashImage
import com.ellavex.shell.splash.SplashCache
import com.ellavex.shell.log.InMemoryLogBuffer
import com.ellavex.shell.status.RuntimeStatus
import com.ellavex.shell.status.RuntimeStatusLevel
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubHttpServer

@RunWith(RobolectricTestRunner::class)
class ShellTest {

    @Test
    fun splashShowsImagesThenHandsTheResolvedTargetToMain() {
        // stubFiles() with no edit serves the copied stub folder as it is.
        val server = StubHttpServer(stubFiles()).start()
        try {
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            val image = splash.findViewById<ImageView>(R.id.splash_image)
            waitFor("assets splash image") { image.drawable != null }
            // The online config is resolved and its http image cached while the splash shows.
            waitFor("splash cache") { File(splash.filesDir, "splash").listFiles()?.isNotEmpty() == true }
            // Nothing may be started while the splash is still showing.
            assertTrue(shadowOf(splash).nextStartedActivity == null)

            // The test expects 1.5 s of looper time to end the splash display and start
            // MainActivity.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
            val next = shadowOf(splash).nextStartedActivity
            assertEquals(MainActivity::class.java.name, next.component?.className)
            // The extra carries the online target resolved during the splash, not the startup
            // target.
            assertEquals("http://localhost:18080/online.html", next.getStringExtra("extra_target_url"))
            assertTrue(splash.isFinishing)
        } finally {
            server.shutdown()
        }
    }

    @Test
    fun aSplashImageTakingNineSecondsIsStillCached() {
        // Within downloadBytes' 10 s default, but past the shared client's 8 s call timeout.
        val server = MockWebServer()
        // 4500 ms header delay plus 4500 ms body delay gives 9 s in total, which lies between the
        // 8 s and 10 s limits named above.
        server.enqueue(
            MockResponse().setBody("img").setHeadersDelay(4500, TimeUnit.MILLISECONDS)
                .setBodyDelay(4500, TimeUnit.MILLISECONDS),
        )
        try {
            val app = RuntimeEnvironment.getApplication()
            val url = server.url("/slow.png").toString()
            // The cache is checked only after warmCache has finished inside runBlocking;
            // cachedFileOf must then give the full body text.
            runBlocking { SplashCache.warmCache(app, listOf(SplashImage(url, 1000, null))) }
            assertEquals("img", SplashCache.cachedFileOf(app, url)?.readText())
        } finally {
            server.shutdown()
        }
    }

    @Test
    fun splashSkipAndImageTap() {
        // The 60 s duration keeps the one image on screen for the whole test, so only the skip
        // button can move on after 300 ms.
        cacheConfig(
            RuntimeEnvironment.getApplication(),
            """{"version":1,"skippable_after_ms":300,"splash_images":[
               {"source":"assets://splash.png","duration_ms":60000,"click_url":"https://example.com/ad"}]}""",
        )
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val skip = splash.findViewById<android.view.View>(R.id.splash_skip)
        waitFor("image") { splash.findViewById<ImageView>(R.id.splash_image).drawable != null }
        // Before 300 ms of looper time has passed, the skip button must stay hidden.
        assertFalse(skip.isShown)

        // A tap on the image is expected to start an intent whose data is the image's click_url.
        splash.findViewById<ImageView>(R.id.splash_image).performClick()
        assertEquals(Uri.parse("https://example.com/ad"), shadowOf(splash).nextStartedActivity.data)

        // Advancing exactly 300 ms reaches skippable_after_ms, which is when the skip button
        // appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertTrue(skip.isShown)
        skip.performClick()
        // Skipping goes to MainActivity even though the image's 60 s have not passed.
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
    }

    @Test
    fun mainLoadsTheExtraElseTheConfigTarget() {
        // As handed over by the splash: the extra is the online target, which the online config confirms.
        RuntimeStatus.update(RuntimeStatusLevel.IDLE, "")
        // The status was reset to IDLE just above, so the synced title waited on below can only
        // come from this activity.
        val server = StubHttpServer(stubFiles()).start()
        try {
            val withExtra = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
                .putExtra("extra_target_url", "http://localhost:18080/online.html")
            val a = Robolectric.buildActivity(MainActivity::class.java, withExtra).setup().get()
            // This title is expected when the online config confirms the target already loaded;
            // RemoteConfigTest expects a different one when the target changes.
            waitFor("online config synced") { RuntimeStatus.current().title == "在线配置已同步" }
            assertEquals("http://localhost:18080/online.html", loadedUrl(a))
            // This log line is "load target=", not the "load remote sync" line written when a
            // synced config forces a reload.
            assertTrue(InMemoryLogBuffer.dump().contains("load target=http://localhost:18080/online.html"))
        } finally {
            server.shutdown()
        }

        // Clearing the preferences drops the config cached by the first activity, and no server
        // runs now, so the second activity falls back to the startup target.
        AppConfig.prefs(RuntimeEnvironment.getApplication()).edit().clear().commit()
        val b = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("config target loaded") { loadedUrl(b) == "http://localhost:18080/page.html" }
    }

    @Test
    fun backKeyWalksWebViewHistoryFirst() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        waitFor("page") { loadedUrl(activity) != null }
        val web = activity.findViewById<WebView>(R.id.web_view)
        // Two history entries make goBack possible, so back should step through history instead of
        // closing the activity.
        web.loadUrl("http://localhost:18080/online.html")
        shadowOf(web).pushEntryToHistory("http://localhost:18080/page.html")
        shadowOf(web).pushEntryToHistory("http://localhost:18080/online.html")

        // onKeyDown must return true, consuming the key, with exactly one goBack call and no
        // finish.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun fileChooserHandsPickedFilesBack() {
        // The camera output URI checked below comes from FileProvider, so roots cached by an
        // earlier test are cleared first.
        resetFileProviderRoots()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = activity.findViewById<WebView>(R.id.web_view)
        var picked: Array<Uri>? = null
        val callback = ValueCallback<Array<Uri>> { picked = it }

        // Null FileChooserParams; the client must still accept the request by returning true.
        assertTrue(shadowOf(web).webChromeClient!!.onShowFileChooser(web, callback, null))
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        // The chooser must offer exactly one initial intent, the camera capture, whose output is a
        // content URI.
        val camera = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals("content", (camera.getParcelableExtra<Uri>(android.provider.MediaStore.EXTRA_OUTPUT))?.scheme)

        val file = Uri.parse("content://docs/1")
        // The picked document comes back as the result's data and must reach the WebView callback
        // as a one-element array.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(file))
        assertEquals(listOf(file), picked?.toList())
    }

    @Test
    fun pageDownloadsGoToDownloadManager() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = activity.findViewById<WebView>(R.id.web_view)
        // Arguments follow DownloadListener: URL, user agent, content disposition, MIME type and
        // length.
        shadowOf(web).downloadListener.onDownloadStart(
            "http://localhost:18080/files/report.pdf", "ua", "attachment; filename=report.pdf", "application/pdf", 10L,
        )
        val dm = activity.getSystemService(DownloadManager::class.java)
        // One download request is expected to reach DownloadManager for the one download event.
        assertEquals(1, shadowOf(dm).requestCount)
    }

    @Test
    fun startupConfigPrefersTheCacheUnlessAssetsAreNewer() {
        val app = RuntimeEnvironment.getApplication()
        // With no cache, the target comes from assets.
        assertEquals("http://localhost:18080/page.html", AppConfig.load(app).targetUrl)

        // A cached version-1 config wins over assets.
        cacheConfig(app, """{"version":1,"target_url":"https://cached.example/"}""")
        val cached = AppConfig.load(app)
        assertEquals("https://cached.example/", cached.targetUrl)
        // Missing cached fields come from assets.
        assertEquals("http://localhost:18080/api/update/check", cached.updateCheckUrl)
        assertEquals("assets://splash.png", cached.splashImages.single().source)

        // A cached version-0 config loses to assets, which are therefore the newer ones.
        cacheConfig(app, """{"version":0,"target_url":"https://old.example/"}""")
        assertEquals("http://localhost:18080/page.html", AppConfig.load(app).targetUrl)

        // An unparsable cache is ignored in favour of assets.
        cacheConfig(app, "not json")
        assertEquals("http://localhost:18080/page.html", AppConfig.load(app).targetUrl)
    }
}
