/*
 * Tests the update check and the update dialog in MainActivity against StubHttpServer's update
 * endpoint. release rewrites update.json in a fresh copy of the stub files, deletes config.json
 * and allows package installs. showDialog then waits for the latest AlertDialog. The dialog's
 * custom view is a LinearLayout: child 0 holds the message and child 2 the progress text. The page
 * is expected to load only once no update blocks it.
 */
package com.ellavex.shell

import android.app.AlertDialog
import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView
import com.ellavex.shell.config.AppConfig
import com.ellavex.shell.update.UpdateChecker
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.StubHttpServer

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private var server: StubHttpServer? = null

    /**
     * The edit runs on the JSON parsed from the copied update.json, and the result replaces that
     * file before the server starts.
     */
    private fun release(edit: JSONObject.() -> Unit) {
        server = StubHttpServer(stubFiles { dir ->
            val file = File(dir, "update.json")
            file.writeText(JSONObject(file.readText()).apply(edit).toString())
            // Without config.json the online config request gets a 404, so the page expected below
            // is the startup target.
            File(dir, "config.json").delete()
        }).start()
        // Lets the app start the package installer without first asking for that permission.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    }

    @After
    fun stopServer() {
        server?.shutdown()
        server = null
    }

    private fun showDialog(): AlertDialog {
        waitFor("update dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    /**
     * Index 2 of the dialog's layout is the progress line.
     */
    private fun progressText(dialog: AlertDialog) = (shadowOf(dialog).view as LinearLayout).getChildAt(2) as TextView

    @Test
    fun forcedUpdateDownloadsOpensTheInstallerAndLetsGoOnceInstalled() {
        resetFileProviderRoots()
        // Version code 2 is above the installed one, which the test raises to 2 later to mimic an
        // install.
        release { put("latest_version_code", 2).put("latest_version_name", "1.1") }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val dialog = showDialog()
        val message = (shadowOf(dialog).view as LinearLayout).getChildAt(0) as TextView
        assertEquals("发现新版本,请更新后继续使用\n版本: 1.1", message.text.toString())
        // No page is loaded while the update dialog is showing.
        assertNull(loadedUrl(activity))

        val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        button.performClick()
        // The button text changing to the reopen-installer label marks the end of the download.
        waitFor("download") { button.text == "重新打开安装" }
        assertTrue(progressText(dialog).text.startsWith("下载完成"))
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content", installer.data?.scheme)
        // The whole served APK, 200000 bytes, is expected under cacheDir/updates.
        assertEquals(200_000L, File(activity.cacheDir, "updates/ellavex_update.apk").length())

        // "重新打开安装" opens the installer again.
        button.performClick()
        waitFor("installer again") { shadowOf(activity).nextStartedActivity?.action == Intent.ACTION_VIEW }

        // Raising the installed version code to 2 and passing through pause and resume should
        // dismiss the dialog and load the page.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 2
        controller.pause().resume()
        assertFalse(dialog.isShowing)
        waitFor("page after update") { loadedUrl(activity) == "http://localhost:18080/page.html" }
    }

    @Test
    fun failedDownloadBringsTheButtonBack() {
        // missing.apk does not exist in the stub folder, so the download gets a 404.
        release { put("latest_version_code", 2).put("apk", "missing.apk") }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val dialog = showDialog()
        val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        button.performClick()
        waitFor("failure") { progressText(dialog).text.startsWith("下载失败") }
        // After the failure the button shows its first label again and is enabled for a retry.
        assertEquals("立即更新", button.text)
        assertTrue(button.isEnabled)
    }

    @Test
    fun noUpdateOrNoDownloadUrlLoadsThePage() {
        // A latest version code of 1 is not above the one sent, so no update is reported and check
        // returns null.
        release { put("latest_version_code", 1) }
        val config = AppConfig.load(app)
        assertNull(UpdateChecker.check(app, config))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("page") { loadedUrl(activity) == "http://localhost:18080/page.html" }
        // The port is fixed, so the first server must stop before release starts another.
        stopServer()

        // An update with a blank apk name gets an empty download_url, and check must return null.
        release { put("latest_version_code", 2).put("apk", "") }
        assertNull(UpdateChecker.check(app, config))
    }
}
