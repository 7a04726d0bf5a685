package com.ellavex.shell.config

import android.content.Context
import com.ellavex.shell.log.AppLog
import com.ellavex.shell.network.RacingHttp
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * The online config: fetched from the URLs under `remote_config_urls` in assets/config.json (the
 * first success wins), read in the shape AppConfig.toJson writes, and saved as the cached
 * resolved config for the next AppConfig.load.
 */
object RemoteConfig {
    private val TAG = AppLog.tag("RemoteConfig")
    const val KEY_URLS = "remote_config_urls"

    /** Blocking: run it on IO. Any failure, or a version older than assets, returns baseConfig. */
    fun resolve(ctx: Context, baseConfig: AppConfig): AppConfig {
        return try {
            val raw = ctx.assets.open(AppConfig.ASSETS_CONFIG_PATH).bufferedReader().use { it.readText() }
            val assets = JSONObject(raw)
            val urlsJson = assets.optJSONArray(KEY_URLS)
            val urls = List(urlsJson?.length() ?: 0) { urlsJson!!.optString(it) }.filter { it.isNotBlank() }
            val body = runBlocking { RacingHttp.raceFirstSuccess(urls) } ?: return baseConfig
            val remote = AppConfig.fromCachedJson(JSONObject(body)) { baseConfig }
            val assetsVersion = assets.optInt("version", 1)
            if (remote.version < assetsVersion) {
                AppLog.w(TAG, "online config version ${remote.version} older than assets $assetsVersion")
                return baseConfig
            }
            AppConfig.save(ctx, remote)
            AppLog.i(TAG, "online config resolved version=${remote.version} target=${remote.targetUrl}")
            remote
        } catch (e: Exception) {
            AppLog.w(TAG, "online config failed", e)
            baseConfig
        }
    }
}
