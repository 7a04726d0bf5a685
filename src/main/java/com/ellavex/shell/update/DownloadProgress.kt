/*
 * Snapshot of a download's progress as byte counts and an integer percent.
 */
package com.ellavex.shell.update

data class DownloadProgress(
    val downloadedBytes: Long,
    val totalBytes: Long,
    val percent: Int,
)
