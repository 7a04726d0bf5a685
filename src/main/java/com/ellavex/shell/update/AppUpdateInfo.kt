/*
 * Carries an update-check result: update and force flags, latest version, download URL, message.
 */
package com.ellavex.shell.update

data class AppUpdateInfo(
    val hasUpdate: Boolean,
    val forceUpdate: Boolean,
    val latestVersionCode: Long,
    val latestVersionName: String,
    val downloadUrl: String,
    val message: String,
)
