/*
 * Starts an activity of the given class, with optional extras.
 */
package com.obdeno.calculator.image

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

object IntentHelper {

    // finish 为 true 时关闭当前页面
    fun start(context: Context, clazz: Class<*>, finish: Boolean, bundle: Bundle?) {
        val intent = Intent(context, clazz)
        if (bundle != null) intent.putExtras(bundle)
        context.startActivity(intent)
        // Only an Activity context can be finished; for any other context the finish flag has no
        // effect.
        if (finish && context is Activity) context.finish()
    }
}
