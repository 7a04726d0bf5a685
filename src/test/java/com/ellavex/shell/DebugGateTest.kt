/*
 * Robolectric tests of MainActivity's tunnel status bar and its PSK-gated debug menu. start caches
 * a config, builds the activity and waits until a page has loaded. tunnelApp uses a tunnel with
 * PSK "secret" and a loopback ws_url on port 1. openGate long-presses the bar, which must report
 * the press as handled, and types a PSK into the gate dialog. click presses a button and drains
 * the main looper, so the resulting dialog or toast exists before the asserts run.
 */
package com.ellavex.shell

import android.app.AlertDialog
import android.content.ClipboardManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.ellavex.shell.log.AppLog
import com.ellavex.shell.log.InMemoryLogBuffer
import com.ellavex.shell.network.tunnel.TunnelCrypto
import com.ellavex.shell.status.RuntimeStatus
import com.ellavex.shell.status.RuntimeStatusLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DebugGateTest {

    private fun start(config: String): MainActivity {
        cacheConfig(RuntimeEnvironment.getApplication(), config)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("page") { loadedUrl(activity) != null }
        return activity
    }

    private fun tunnelApp() = start(
        """{"version":1,"tunnel_status_bar_enabled":true,"tunnel":{"ws_url":"ws://127.0.0.1:1/t","psk":"secret"}}"""
    )

    private fun bar(activity: MainActivity) = activity.findViewById<TextView>(R.id.tunnel_status_bar)

    private fun openGate(activity: MainActivity, psk: String): AlertDialog {
        assertTrue(bar(activity).performLongClick())
        val gate = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        (shadowOf(gate).view as EditText).setText(psk)
        return gate
    }

    private fun click(gate: AlertDialog, button: Int) {
        gate.getButton(button).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun latestDialog() = shadowOf(ShadowAlertDialog.getLatestAlertDialog())

    @Test
    fun statusBarShowsEachStatusInItsLevelsColour() {
        val activity = tunnelApp()
        RuntimeStatus.update(RuntimeStatusLevel.WARN, "加速通道测试")
        waitFor("repaint") { bar(activity).text == "加速通道测试" }
        assertTrue(bar(activity).isShown)
        // WARN must paint the bar in exactly this colour; changing the level-to-colour mapping
        // breaks this assertion.
        assertEquals(Color.rgb(156, 105, 22), (bar(activity).background as ColorDrawable).color)

        // With the bar disabled, it stays gone, ignores long presses and keeps its old text after
        // an update.
        val plain = start("""{"version":1,"tunnel_status_bar_enabled":false}""")
        RuntimeStatus.update(RuntimeStatusLevel.ERROR, "不显示")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(View.GONE, bar(plain).visibility)
        assertFalse(bar(plain).performLongClick())
        assertNotEquals("不显示", bar(plain).text)
    }

    @Test
    fun rightPskOpensTheMenuWrongPskDoesNot() {
        val activity = tunnelApp()
        click(openGate(activity, "wrong"), AlertDialog.BUTTON_POSITIVE)
        // A wrong PSK and an empty PSK get the same rejection toast.
        assertEquals("PSK 不正确", ShadowToast.getTextOfLatestToast())
        click(openGate(activity, ""), AlertDialog.BUTTON_POSITIVE)
        assertEquals("PSK 不正确", ShadowToast.getTextOfLatestToast())

        click(openGate(activity, "secret"), AlertDialog.BUTTON_POSITIVE)
        val menu = latestDialog()
        // The menu order is fixed, and the clickOnItem indices below rely on it: 0 shows status, 1
        // shows the log, 2 clears it.
        assertEquals(listOf("查看状态", "查看日志", "清空日志", "在线更新", "刷新页面"), menu.items.map { it.toString() })

        menu.clickOnItem(0)
        val status = latestDialog().message.toString()
        assertTrue(status, status.startsWith("package=com.ellavex.shell\nflavor=tunnel\ntarget=http://localhost:18080/page.html\nstatus="))
        // The summary must show the tunnel URL but never the PSK, which debugSummary removes from
        // the config.
        assertTrue(status, status.contains("tunnel=active=false") && status.contains("127.0.0.1:1") && !status.contains("secret"))

        AppLog.i("DebugGateTest", "line for the log")
        menu.clickOnItem(1)
        assertTrue(latestDialog().message.toString().contains("I/DebugGateTest: line for the log"))
        menu.clickOnItem(2)
        assertEquals("", InMemoryLogBuffer.dump())
    }

    @Test
    fun copiedLogIsSealedWithThePsk() {
        val activity = tunnelApp()
        AppLog.i("DebugGateTest", "sealed line")
        // The neutral button copies the sealed log even with an empty entry in the gate.
        click(openGate(activity, ""), AlertDialog.BUTTON_NEUTRAL)
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        // Decodes the layout encryptedDebugLog writes: a 32-byte salt, then the log sealed in
        // direction 3 under the key derived from "secret".
        val copied = Base64.decode(clipboard.primaryClip!!.getItemAt(0).text.toString(), Base64.NO_WRAP)
        val key = TunnelCrypto.deriveSessionKey("secret".toByteArray(), copied.copyOfRange(0, 32))
        val log = String(TunnelCrypto.open(key, 3, copied.copyOfRange(32, copied.size)))
        assertTrue(log.contains("I/DebugGateTest: sealed line"))
        assertFalse(log.contains("secret"))
    }

    @Test
    fun noPskCopiesNothing() {
        val activity = start("""{"version":1,"tunnel_status_bar_enabled":true}""")
        click(openGate(activity, ""), AlertDialog.BUTTON_NEUTRAL)
        // Without a tunnel PSK, nothing is sealed and the clipboard stays empty.
        assertEquals("暂无可用 PSK,无法加密日志", ShadowToast.getTextOfLatestToast())
        assertNull(activity.getSystemService(ClipboardManager::class.java).primaryClip)
    }
}
