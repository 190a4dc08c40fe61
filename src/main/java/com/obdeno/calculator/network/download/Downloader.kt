/*
 * Copies a URL's bytes into a file on a new thread, and posts start and success to the listener on
 * the main thread.
 */
package com.obdeno.calculator.network.download

import android.os.Handler
import android.os.Looper
import com.obdeno.calculator.image.Logger
import java.io.File
import java.net.URL

object Downloader {

    private val handler = Handler(Looper.getMainLooper())

    // 在后台线程下载到 file，失败时删除不完整的文件
    fun download(url: String, file: File, listener: DownloadListener) {
        Thread {
            handler.post { listener.onDownloadStart() }
            try {
                file.parentFile?.mkdirs()
                URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
                // Posted only after use has closed both streams, so the file is complete when
                // success arrives.
                handler.post { listener.onDownloadSuccess() }
            } catch (e: Exception) {
                Logger.log("download failed: $url, $e")
                file.delete()
            }
        }.start()
    }
}
