/*
 * Once the base config has loaded, this resolves the current config on an IO coroutine tied to the
 * activity lifecycle. It then passes the config's target URL to the base splash flow and
 * pre-fetches that config's splash images.
 */
package com.ellavex.shell

import androidx.lifecycle.lifecycleScope
import com.ellavex.shell.config.AppConfig
import com.ellavex.shell.config.RemoteConfig
import com.ellavex.shell.splash.SplashCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SplashActivity : BaseSplashActivity() {

    override fun afterBaseConfigLoaded(baseConfig: AppConfig) {
        // Resolve the current config off the main thread, then pre-fetch its splash images.
        lifecycleScope.launch(Dispatchers.IO) {
            val current = RemoteConfig.resolve(this@SplashActivity, baseConfig)
            setCurrentTargetUrl(current.targetUrl)
            SplashCache.warmCache(this@SplashActivity, current.splashImages)
        }
    }
}
