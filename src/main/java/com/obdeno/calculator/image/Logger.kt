/*
 * Writes info and debug lines to Logcat under the tag "Master".
 */
package com.obdeno.calculator.image

import android.util.Log

object Logger {

    private const val TAG = "Master"

    fun log(msg: String) {
        Log.i(TAG, msg)
    }

    fun debug(msg: String) {
        Log.d(TAG, msg)
    }
}
