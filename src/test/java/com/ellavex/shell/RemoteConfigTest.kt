/*
 * Checks how remote config resolution replaces, reloads or keeps the WebView target. It runs the
 * check through MainActivity startup, through pull-to-refresh, and through direct
 * RemoteConfig.resolve calls. Each test serves a fresh copy of the stub files from StubHttpServer
 * on the fixed port 18080. The @After hook shuts the server down so the port is free for the next
 * serve call or test. Results are read from the WebView's last loaded URL, the log buffer,
 * RuntimeStatus and the cached AppConfig.
 */
package com.ellavex.shell

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ellavex.shell.config.AppConfig
import com.ellavex.shell.config.RemoteConfig
import com.ellavex.shell.log.InMemoryLogBuffer
import com.ellavex.shell.status.RuntimeStatus
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubHttpServer

@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {
    private val app = RuntimeEnvironment.getApplication()
    private var server: StubHttpServer? = null

    /**
     * With a null config, the copied folder's own config.json is served unchanged; otherwise it is
     * overwritten before the server starts.
     */
    private fun serve(config: String?) {
        server = StubHttpServer(stubFiles { dir -> config?.let { File(dir, "config.json").writeText(it) } }).start()
    }

    @After
    fun stopServer() {
        server?.shutdown()
        server = null
    }

    @Test
    fun onlineTargetReplacesTheStartupTargetAndIsCached() {
        // The unchanged stub config is expected to move the WebView to online.html and to be
        // cached, so a later AppConfig.load returns the same target.
        serve(null)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("online target") { loadedUrl(activity) == "http://localhost:18080/online.html" }
        assertEquals("http://localhost:18080/online.html", AppConfig.load(app).targetUrl)
    }

    @Test
    fun sameTargetWithANewTunnelReloads() {
        // The target equals the startup target (page.html) and only the tunnel is new, yet a
        // "remote sync" load is still expected in the log.
        serve("""{"version":1,"target_url":"http://localhost:18080/page.html","tunnel":{"ws_url":"ws://127.0.0.1:9/t","psk":"k"}}""")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("remote sync") { InMemoryLogBuffer.dump().contains("load remote sync target=http://localhost:18080/page.html") }
    }

    @Test
    fun pullToRefreshResolvesAgainAndAlwaysStopsTheSpinner() {
        // No server runs yet, so this first load uses the startup config; the server is started
        // only before the first pull.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("page") { loadedUrl(activity) != null }
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        val web = shadowOf(activity.findViewById<android.webkit.WebView>(R.id.web_view))
        // Setting isRefreshing in code does not call the listener, so the private listener is
        // taken by reflection and called to act as a user's pull.
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        // The spinner is switched on first, so each assertFalse after a pull shows that the app
        // turned it off.
        val pull = { swipe.isRefreshing = true; (field.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh() }

        serve(null)
        pull()
        waitFor("online target") { loadedUrl(activity) == "http://localhost:18080/online.html" }
        assertFalse(swipe.isRefreshing)
        assertEquals("在线配置已更新", RuntimeStatus.current().title)

        // Same target again: a plain reload.
        pull()
        // The second pull resolves to the target already shown, so exactly one reload call is
        // expected rather than a new load.
        waitFor("reload") { web.reloadInvocations == 1 }
        assertFalse(swipe.isRefreshing)

        // No usable URL online: the page is reloaded as it is.
        stopServer()
        // about:blank is expected to count as no usable URL: the page is reloaded (count 1 to 2)
        // and the no-URL title is shown.
        serve("""{"version":3,"target_url":"about:blank"}""")
        pull()
        waitFor("no url") { RuntimeStatus.current().title == "在线配置无有效网址" }
        assertEquals(2, web.reloadInvocations)
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun resolveKeepsTheGivenConfigOnEveryFailure() {
        // assertSame checks that resolve returns this very object on failure, not an equal copy.
        val base = AppConfig.load(app)
        // No server: every URL fails.
        assertSame(base, RemoteConfig.resolve(app, base))

        serve("{ not json")
        assertSame(base, RemoteConfig.resolve(app, base))
        stopServer()

        // A version-0 config is expected to be refused, and its JSON must not reach
        // KEY_LAST_RESOLVED.
        serve("""{"version":0,"target_url":"https://older.example/"}""")
        assertSame(base, RemoteConfig.resolve(app, base))
        assertNull(AppConfig.prefs(app).getString(AppConfig.KEY_LAST_RESOLVED, null))
    }
}
