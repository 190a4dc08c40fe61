/*
 * Decodes Base64 image text, such as a data URI, into a downsampled bitmap and keeps decoded
 * bitmaps in an in-memory LRU cache keyed by the Base64 payload. On a cache miss the bitmap is
 * decoded, cached, written as a JPEG to external storage and announced to the media scanner. Cache
 * hits return at once without saving. The cache is created on the first decode and lasts as long
 * as the instance.
 */
package com.obdeno.calculator.image

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.util.Base64
import android.util.LruCache
import com.hjq.toast.ToastUtils
import com.obdeno.calculator.BaseActivity
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.lang.ref.SoftReference

class Base64BitmapLoader {
    private var maxCacheSize = 0
    /**
     * The name is fixed when the instance is created, so every save from one instance writes to
     * the same file and replaces the previous image.
     */
    private val fileName = "novleapp_image" + System.currentTimeMillis() + ".jpg"
    private var bitmapCache: LruCache<String, Bitmap>? = null

    fun decodeBase64(str: String, mActivity: BaseActivity): Bitmap? {
        var inputStream : InputStream? = null
        // Cache size in KB: one eighth of the maximum heap
        if (maxCacheSize == 0) {
            maxCacheSize = (Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()
        }
        if (bitmapCache == null) {
            bitmapCache = object : LruCache<String, Bitmap>(maxCacheSize) {
                override fun sizeOf(key: String, value: Bitmap): Int {
                    // Entries are measured in KB to match the KB budget; for example, a 256 MB
                    // heap gives a budget of 32768 KB.
                    return value.byteCount / 1024
                }
            }
        }
        // Drops everything up to the first comma, such as a data URI header. With no comma,
        // indexOf gives -1 and the whole string is kept.
        val base64 = str.substring(str.indexOf(",") + 1)
        var bitmap: Bitmap? = null
        try {
            bitmap = bitmapCache?.get(base64)
            if (bitmap == null) {
                val options = BitmapFactory.Options()
                try {
                    val bytes = Base64.decode(base64, Base64.DEFAULT)
                    // Halves each dimension, so an 800x600 image decodes to 400x300 and uses a
                    // quarter of the memory.
                    options.inSampleSize = 2
                    options.inTempStorage = ByteArray(5 * 1024 * 1024)
                    inputStream = ByteArrayInputStream(bytes)
                    val softReference = SoftReference<Bitmap>(
                        BitmapFactory.decodeStream(
                            inputStream, null,
                            options
                        )
                    )
                    bitmap = softReference.get()
                    softReference.clear()
                    // LruCache rejects null values, so a failed decode throws here. The inner
                    // catch logs it and null is returned without caching or saving.
                    bitmapCache?.put(base64, bitmap)
                    saveBitmap(mActivity, bitmap!!)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                if (inputStream!= null) {
                    inputStream.close()
                }
                System.gc()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return bitmap
    }

    private fun saveBitmap(mContext: Activity, bitmap: Bitmap) {
        // Only one folder level is created under the external storage root. If it can't be
        // created, opening the file throws FileNotFoundException, which skips the toast and
        // broadcast.
        val folder = File(Environment.getExternalStorageDirectory(), "Master")
        if (!folder.exists()) {
            folder.mkdir()
        }
        val imageFile = File(folder, fileName)
        try {
            val fos = FileOutputStream(imageFile)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.flush()
            fos.close()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            return
        } catch (e: IOException) {
            e.printStackTrace()
            return
        }
        ToastUtils.show("图片已保存至："+folder.toString())
        // The scan broadcast asks the media scanner to index the new file so it shows up in media
        // apps.
        val uri = Uri.parse("file://" + imageFile)
        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri)
        mContext.sendBroadcast(intent)
    }
}
