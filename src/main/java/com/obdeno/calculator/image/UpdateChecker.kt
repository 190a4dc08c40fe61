/*
 * Checks for a newer release. A background thread fetches the JSON at AppConfig.updateUrl, then
 * the UI thread compares its versionCode with the installed one and either opens the dialog or
 * takes the no-update path. The dialog's update button passes apkUrl to WebSchemeRedirect.openUrl.
 */
package com.obdeno.calculator.image

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import com.hjq.toast.ToastUtils
import com.obdeno.calculator.AppConfig
import com.obdeno.calculator.ui.WebSchemeRedirect
import org.json.JSONObject
import java.net.URL

/**
 * 检查更新：更新信息为 {"versionCode": 2, "apkUrl": "….apk", "content": "…"}。
 * manual 为 true 时没有新版本也提示；force 为 true 时更新框不能取消；callback 在没有更新框时执行。
 */
class UpdateChecker(private val context: Context, private val activity: Activity) {

    fun check(manual: Boolean, force: Boolean, callback: Runnable?) {
        Thread {
            // Network, read and JSON failures all end as null, which takes the no-update path.
            val info = try {
                JSONObject(URL(AppConfig.updateUrl).readText())
            } catch (e: Exception) {
                Logger.log("update check failed: $e")
                null
            }
            activity.runOnUiThread {
                // optInt gives 0 for a missing versionCode, so it never counts as newer. For
                // example, 2 against installed 1 opens the dialog, and 1 against 1 does not.
                if (info != null && info.optInt("versionCode") > installedVersionCode()) {
                    showDialog(info, force)
                } else {
                    if (manual) ToastUtils.show("已是最新版本")
                    callback?.run()
                }
            }
        }.start()
    }

    @Suppress("DEPRECATION")
    private fun installedVersionCode(): Int =
        context.packageManager.getPackageInfo(context.packageName, 0).versionCode

    private fun showDialog(info: JSONObject, force: Boolean) {
        // A closing activity gets no dialog, and the callback is not run either.
        if (activity.isFinishing) return
        val builder = AlertDialog.Builder(activity)
            .setTitle("发现新版本")
            .setMessage(info.optString("content"))
            .setCancelable(!force)
            .setPositiveButton("立即更新") { _, _ ->
                WebSchemeRedirect.openUrl(activity, info.optString("apkUrl"), false)
            }
        if (!force) builder.setNegativeButton("取消", null)
        builder.show()
    }
}
