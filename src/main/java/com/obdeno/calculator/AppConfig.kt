/*
 * Holds the app-wide settings: the update address, the apk subfolder, the ad ids and the app name.
 * updateUrl and rewardId can be changed at runtime.
 */
package com.obdeno.calculator

object AppConfig {

    // 更新信息的地址，测试时指向本机
    var updateUrl = "http://app.example/master/update.json"

    // 下载的 apk 在外部私有目录下的子目录
    const val otherApkDir = "/apk/"

    object AdIds {
        val splashIds = arrayOf("splash_banner")
        var rewardId = "reward_video"
    }

    object AppInfo {
        const val appName = "calculatormaster"
    }
}
