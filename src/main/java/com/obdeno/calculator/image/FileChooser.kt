/*
 * Allows one pending image pick at a time. chooseFile keeps the callback, replacing any earlier
 * one, and opens a content picker. The result comes back through BaseActivity and reaches the
 * callback at most once, after which the callback is cleared.
 */
package com.obdeno.calculator.image

import android.app.Activity
import android.content.Intent
import com.obdeno.calculator.ui.HomeActivity

object FileChooser {

    private const val REQUEST_CODE = 2
    private var callback: HomeActivity.FileCallback? = null

    fun chooseFile(activity: Activity, callback: HomeActivity.FileCallback) {
        this.callback = callback
        val intent = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*")
        activity.startActivityForResult(intent, REQUEST_CODE)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results with other request codes leave the pending callback untouched.
        if (requestCode != REQUEST_CODE) return
        val uri = data?.data
        if (resultCode == Activity.RESULT_OK && uri != null) callback?.onFileReceived(uri)
        callback = null
    }
}
