// Stub of the app's HTTP backend, which can't be had here: it serves the files of a folder (the
// online config, splash images, test pages, the update APK) and the update check, on
// localhost:18080, where assets/config.json points.
package stubs

import java.io.File
import java.net.InetAddress
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject

class StubHttpServer(private val root: File = File("stubs/files")) {
    private val port = 18080
    private val server = MockWebServer()

    fun start(): StubHttpServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    fun shutdown() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        if (url.encodedPath == "/api/update/check") return updateCheck(url)
        val file = File(root, url.encodedPath.removePrefix("/")).canonicalFile
        if (!file.isFile || !file.path.startsWith(root.canonicalPath)) return MockResponse().setResponseCode(404)
        val type = when (file.extension) {
            "json" -> "application/json"
            "html" -> "text/html; charset=utf-8"
            "png" -> "image/png"
            "apk" -> "application/vnd.android.package-archive"
            else -> "application/octet-stream"
        }
        return MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(file.readBytes()))
    }

    /** Answers from update.json (pkg, latest version, force flag, message, apk file) against the version sent. */
    private fun updateCheck(url: HttpUrl): MockResponse {
        val release = JSONObject(File(root, "update.json").readText())
        val sent = url.queryParameter("version_code")?.toLongOrNull() ?: 0L
        val latest = release.optLong("latest_version_code")
        val hasUpdate = url.queryParameter("pkg") == release.optString("pkg") && sent < latest
        val apk = release.optString("apk")
        val body = JSONObject()
            .put("has_update", hasUpdate)
            .put("force_update", hasUpdate && release.optBoolean("force_update"))
            .put("latest_version_code", latest)
            .put("latest_version_name", release.optString("latest_version_name"))
            .put("download_url", if (hasUpdate && apk.isNotBlank()) "http://localhost:$port/$apk" else "")
            .put("message", release.optString("message"))
        return MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
    }
}
