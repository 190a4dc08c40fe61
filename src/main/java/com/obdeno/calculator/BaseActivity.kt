/*
 * Base for the app's activities: each one records itself as App.instance.lastActivity when
 * resumed, and passes every activity result to FileChooser, which ignores request codes that are
 * not its own.
 */
package com.obdeno.calculator

import android.app.Activity
import android.content.Intent
import com.obdeno.calculator.image.FileChooser

open class BaseActivity : Activity() {

    override fun onResume() {
        super.onResume()
        App.instance.lastActivity = this
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 选择文件的结果交给 FileChooser
        FileChooser.onActivityResult(requestCode, resultCode, data)
    }
}
