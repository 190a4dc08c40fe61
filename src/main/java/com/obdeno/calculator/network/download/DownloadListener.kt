/*
 * Callbacks that Downloader posts when a download starts and when it succeeds.
 */
package com.obdeno.calculator.network.download

// Downloader 在主线程回调
abstract class DownloadListener {
    abstract fun onDownloadStart()
    abstract fun onDownloadSuccess()
}
