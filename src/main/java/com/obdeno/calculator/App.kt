/*
 * Holds the process-wide App.instance, which is set in onCreate before any activity runs, and
 * starts ToastUtils with it.
 */
package com.obdeno.calculator

import android.app.Activity
import android.app.Application
import com.hjq.toast.ToastUtils

class App : Application() {

    companion object {
        /**
         * Reading this before onCreate throws.
         */
        lateinit var instance: App
    }

    // 最近显示的页面，BaseActivity 在 onResume 时记录
    var lastActivity: Activity? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        ToastUtils.init(this)
    }
}
