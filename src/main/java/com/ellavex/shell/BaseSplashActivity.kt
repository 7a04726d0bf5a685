/*
 * Shows a sequence of splash images, then hands off to MainActivity. onCreate loads AppConfig and
 * starts two coroutines: one reveals the skip button after skippableAfterMs, the other shows each
 * image for its durationMs and then calls startMain. The skip button also calls startMain, so
 * mainStarted keeps the hand-off to a single launch. The target URL is whatever
 * setCurrentTargetUrl last stored before startMain runs.
 */
package com.ellavex.shell

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.ellavex.shell.config.AppConfig
import com.ellavex.shell.config.SplashImage
import com.ellavex.shell.log.AppLog
import com.ellavex.shell.network.RacingHttp
import com.ellavex.shell.splash.SplashCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 开屏基类: shows each configured splash image for its duration (skip offered after
 * skippableAfterMs, a tap opens the image's clickUrl), then starts MainActivity with the target
 * URL that the subclass set.
 */
open class BaseSplashActivity : AppCompatActivity() {

    companion object {
        private val TAG = AppLog.tag("EllavexSplash")
        const val EXTRA_TARGET_URL = "extra_target_url"
    }

    /**
     * Written by setCurrentTargetUrl from any thread and read in startMain on the main thread, so
     * it is volatile.
     */
    @Volatile
    private var currentTargetUrl: String? = null
    /**
     * Both the skip button and the end of the image loop call startMain; this flag lets only the
     * first one start MainActivity.
     */
    private var mainStarted = false
    private lateinit var imageView: ImageView

    /** Called from onCreate with the start-up config; the images are already showing. */
    protected open fun afterBaseConfigLoaded(baseConfig: AppConfig) {
    }

    /** The target handed to MainActivity; may be called from any thread. */
    fun setCurrentTargetUrl(url: String) {
        currentTargetUrl = url
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        imageView = findViewById(R.id.splash_image)
        val skip = findViewById<Button>(R.id.splash_skip)
        skip.setOnClickListener { startMain() }

        val config = AppConfig.load(this)
        lifecycleScope.launch {
            delay(config.skippableAfterMs)
            skip.isVisible = true
        }
        // If splashImages is empty, the loop does nothing and MainActivity starts at once.
        lifecycleScope.launch {
            for (image in config.splashImages) {
                show(image)
                delay(image.durationMs)
            }
            startMain()
        }
        afterBaseConfigLoaded(config)
    }

    private suspend fun show(image: SplashImage) {
        val source = SplashCache.resolveSource(this, image)
        AppLog.i(TAG, "splash show $source")
        // Any decode failure leaves bitmap null, which clears the view instead of ending the
        // sequence.
        val bitmap = withContext(Dispatchers.IO) { runCatching { decode(source) }.getOrNull() }
        imageView.setImageBitmap(bitmap)
        // A null listener removes the previous image's click-through, so an image without clickUrl
        // does nothing on tap.
        imageView.setOnClickListener(image.clickUrl?.let { url ->
            View.OnClickListener { runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }
        })
    }

    private suspend fun decode(source: String): Bitmap? = when {
        source.startsWith("assets://") -> assets.open(source.removePrefix("assets://")).use { BitmapFactory.decodeStream(it) }
        source.startsWith("file://") -> BitmapFactory.decodeFile(source.removePrefix("file://"))
        else -> RacingHttp.downloadBytes(source)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    }

    private fun startMain() {
        if (mainStarted || isFinishing) return
        mainStarted = true
        val intent = Intent(this, MainActivity::class.java)
        // A blank or unset target is dropped, so MainActivity receives the extra only for a
        // non-blank URL.
        currentTargetUrl?.takeIf { it.isNotBlank() }?.let { intent.putExtra(EXTRA_TARGET_URL, it) }
        AppLog.i(TAG, "start main target=${currentTargetUrl.orEmpty()}")
        startActivity(intent)
        finish()
    }
}
