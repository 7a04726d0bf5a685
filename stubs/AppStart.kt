// The README's start command. Stand-in for the device: Robolectric hosts the app, with the stub
// HTTP server (StubHttpServer) on localhost:18080. It starts SplashActivity, follows it to
// MainActivity, and prints what the screens show; then starts again to show the cached splash.
// Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
package stubs

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import com.ellavex.shell.MainActivity
import com.ellavex.shell.R
import com.ellavex.shell.SplashActivity
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val server = StubHttpServer().start()
        try {
            repeat(2) { run ->
                println("== start ${run + 1}")
                startOnce()
            }
        } finally {
            server.shutdown()
        }
    }

    private fun startOnce() {
        ShadowLog.clear()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var next: Intent? = null
        while (next == null) {
            idle(Duration.ofMillis(100))
            next = shadowOf(splash).nextStartedActivity
        }
        ShadowLog.getLogsForTag("EllavexSplash").forEach { println("splash: ${it.msg}") }

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val web = main.findViewById<WebView>(R.id.web_view)
        // Gives the update check, the first load and the online config's sync (a 3 s race) time to run.
        val end = System.currentTimeMillis() + 4_000
        while (System.currentTimeMillis() < end) idle(Duration.ZERO)
        println("webview: ${shadowOf(web).lastLoadedUrl}")
        val bar = main.findViewById<TextView>(R.id.tunnel_status_bar)
        println("status bar: ${if (bar.isShown) bar.text else "(hidden)"}")
    }

    private fun idle(time: Duration) {
        shadowOf(Looper.getMainLooper()).idleFor(time)
        Thread.sleep(50)
    }
}
