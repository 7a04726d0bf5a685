/*
 * This picks the app config from two sources: the bundled assets/config.json and the last resolved
 * config, stored as JSON in private shared preferences. load() parses the cached JSON and fills
 * its blank fields from the assets config. It keeps the cached config only when its version is at
 * least the assets version. A missing or unreadable asset gives a hard-coded version-0 config.
 * save() writes toJson() output under the key that load() reads back through fromCachedJson, so
 * the key names in both must match.
 */
package com.ellavex.shell.config

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 大宝壳:端上兜底配置 + 上次 resolved 配置的缓存.
 */
data class AppConfig(
    val version: Int,
    val targetUrl: String,
    val splashImages: List<SplashImage>,
    val defaultSplashDurationMs: Long,
    val skippableAfterMs: Long,
    val updateCheckUrl: String = "",
    val tunnelStatusBarEnabled: Boolean = false,
    val tunnelJson: String? = null,
) {
    /** Serialize for resolved-config cache. */
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject().apply {
        put("version", version)
        put("target_url", targetUrl)
        put("default_splash_duration_ms", defaultSplashDurationMs)
        put("skippable_after_ms", skippableAfterMs)
        put("update_check_url", updateCheckUrl)
        put("tunnel_status_bar_enabled", tunnelStatusBarEnabled)
        val arr = JSONArray()
        splashImages.forEach { img ->
            arr.put(JSONObject().apply {
                put("source", img.source)
                put("duration_ms", img.durationMs)
                // The key is left out when the link is null, and fromCachedJson turns a missing or
                // blank click_url back into null.
                if (img.clickUrl != null) put("click_url", img.clickUrl)
            })
        }
        put("splash_images", arr)
        if (tunnelJson != null) {
            // The tunnel is stored as a nested object, so a malformed tunnelJson throws
            // JSONException out of toJson and therefore out of save.
            put("tunnel", JSONObject(tunnelJson))
        }
    }

    companion object {
        const val ASSETS_CONFIG_PATH = "config.json"
        /**
         * This is the shared-preferences file and key that hold the serialized last resolved
         * config.
         */
        const val PREFS_NAME = "ellavex_runtime"
        const val KEY_LAST_RESOLVED = "last_resolved"

        /**
         * 启动配置解析:
         *   缓存 >= assets 版本 → 用缓存; 否则 → assets/config.json(兜底)
         */
        fun load(ctx: Context): AppConfig {
            // assets also serves as the fallback base for missing fields in the cached config.
            val assets: AppConfig by lazy { loadFromAssets(ctx) }
            val raw = prefs(ctx).getString(KEY_LAST_RESOLVED, null)
            if (!raw.isNullOrBlank()) {
                // Any parse failure of the cached JSON is swallowed, and the assets config is used
                // instead.
                try {
                    val c = fromCachedJson(JSONObject(raw)) { assets }
                    // Reading assets.version here forces the assets to be parsed whenever a cache
                    // exists. For example, cached version 3 against assets version 2 keeps the
                    // cache, while cached version 1 against assets version 2 returns the assets.
                    if (c.version >= assets.version) return c
                } catch (e: Exception) {
                }
            }
            return assets
        }

        /** Parse assets/config.json (primary config + safety floor). */
        fun loadFromAssets(ctx: Context): AppConfig {
            return try {
                // A missing file or invalid JSON lands in the catch and yields the hard-coded
                // config.
                val raw = ctx.assets.open(ASSETS_CONFIG_PATH).bufferedReader().use { it.readText() }
                parseAssetsJson(JSONObject(raw))
            } catch (e: Exception) {
                hardcodedFallback()
            }
        }

        fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        private fun parseAssetsJson(o: JSONObject): AppConfig {
            // The assets format nests its splash settings under "splash", and each image may be
            // either a plain string or an object.
            val splash = o.optJSONObject("splash") ?: JSONObject()
            val imagesArr = splash.optJSONArray("images") ?: JSONArray()
            val defDur = splash.optLong("default_duration_ms", 2500L)
            val skipAfter = splash.optLong("skippable_after_ms", 1000L)
            val images = mutableListOf<SplashImage>()
            for (i in 0 until imagesArr.length()) {
                // Entries that are neither strings nor objects match no branch and are ignored.
                val item = imagesArr.opt(i) ?: continue
                when (item) {
                    is String -> {
                        images += SplashImage("assets://$item", defDur, null)
                    }
                    is JSONObject -> {
                        // The source key takes precedence over url, and entries where both are
                        // blank are dropped.
                        var src = item.optString("source", item.optString("url", ""))
                        if (src.isBlank()) continue
                        if (!src.startsWith("http") && !src.startsWith("assets://")) src = "assets://$src"
                        val dur = item.optLong("duration_ms", defDur)
                        val clickUrl = item.optString("click_url").takeIf { it.isNotBlank() }
                        images += SplashImage(src, dur, clickUrl)
                    }
                }
            }
            // The assets config never carries a tunnel; only the cached JSON can supply one.
            return AppConfig(
                version = o.optInt("version", 1),
                targetUrl = o.optString("target_url", "https://example.com"),
                splashImages = images,
                defaultSplashDurationMs = defDur,
                skippableAfterMs = skipAfter,
                updateCheckUrl = o.optString("update_check_url", ""),
                tunnelStatusBarEnabled = o.optBoolean("tunnel_status_bar_enabled", false),
                tunnelJson = null,
            )
        }

        /**
         * The tunnelStatusBarEnabled default below is evaluated on every call, so the fallback is
         * always produced here.
         */
        internal fun fromCachedJson(o: JSONObject, assetsFallback: () -> AppConfig): AppConfig {
            val fallback by lazy { assetsFallback() }
            val arr = o.optJSONArray("splash_images") ?: JSONArray()
            val images = mutableListOf<SplashImage>()
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                val src = item.optString("source").takeIf { it.isNotBlank() } ?: continue
                images += SplashImage(
                    src,
                    item.optLong("duration_ms", 2500L),
                    item.optString("click_url").takeIf { it.isNotBlank() },
                )
            }
            // When no usable image survives, the fallback's whole list is used, so an empty
            // splash_images array yields the assets images.
            if (images.isEmpty()) images += fallback.splashImages
            return AppConfig(
                version = o.optInt("version", 1),
                targetUrl = o.optString("target_url").takeIf { it.isNotBlank() } ?: fallback.targetUrl,
                splashImages = images,
                defaultSplashDurationMs = o.optLong("default_splash_duration_ms", 2500L),
                skippableAfterMs = o.optLong("skippable_after_ms", 1000L),
                updateCheckUrl = o.optString("update_check_url").takeIf { it.isNotBlank() } ?: fallback.updateCheckUrl,
                tunnelStatusBarEnabled = o.optBoolean("tunnel_status_bar_enabled", fallback.tunnelStatusBarEnabled),
                tunnelJson = o.optJSONObject("tunnel")?.toString(),
            )
        }

        /**
         * With version 0, any readable cached config beats this one in load, since a cached
         * version defaults to 1.
         */
        private fun hardcodedFallback(): AppConfig = AppConfig(
            version = 0,
            targetUrl = "about:blank",
            splashImages = emptyList(),
            defaultSplashDurationMs = 1500L,
            skippableAfterMs = 0L,
            updateCheckUrl = "",
        )

        @Throws(JSONException::class)
        fun save(ctx: Context, config: AppConfig) {
            // toJson can throw before anything is written, and apply() commits the change
            // asynchronously.
            prefs(ctx).edit().putString(KEY_LAST_RESOLVED, config.toJson().toString()).apply()
        }
    }
}
