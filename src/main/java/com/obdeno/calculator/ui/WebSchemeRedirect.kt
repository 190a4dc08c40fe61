/*
 * Routes deep-link and web URLs to app screens, and downloads and installs APK links. openUrl is
 * the entry point: a link ending in ".apk" goes to downloadApk, and any other link is parsed and
 * handed to handleWebClick. handleWebClick resolves the link to a Route through a UriMatcher,
 * which the companion's init block fills from the Route enum. Downloaded packages are cached under
 * an MD5-derived name and installed through a FileProvider URI on Android 7.0 and later.
 */
package com.obdeno.calculator.ui

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.UriMatcher
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import androidx.core.content.FileProvider
import com.hjq.toast.ToastUtils
import com.obdeno.calculator.App
import com.obdeno.calculator.AppConfig
import com.obdeno.calculator.AppStorage
import com.obdeno.calculator.NoProguard
import com.obdeno.calculator.UmengEvent
import com.obdeno.calculator.bean.StartGameEvent
import com.obdeno.calculator.image.ApkChecker
import com.obdeno.calculator.image.HashUtils
import com.obdeno.calculator.image.Logger
import com.obdeno.calculator.network.download.DownloadListener
import com.obdeno.calculator.network.download.Downloader
import com.qqxx.calculator.master.R
import com.umeng.analytics.MobclickAgent
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.net.MalformedURLException
import java.net.URL
import java.security.NoSuchAlgorithmException
import java.util.regex.Pattern

/**
 * The private constructor means the class is used only through its companion's functions.
 */
class WebSchemeRedirect private constructor() : NoProguard {

    companion object {
        /**
         * Match codes are Route ordinals, so registration and lookup agree without a separate
         * table, and reordering the enum changes nothing.
         */
        private val URI_MATCHER = UriMatcher(UriMatcher.NO_MATCH)

        // host
        private val OPENURL_AUTHORITY = "app"
        private val ID_PATTERN = Pattern.compile("/(\\d+)")

        init {
            //匹配 打开具体路由的 scheme
            for (route in Route.values()) {
                if (route !== Route.NONE) {
                    addRoute(route.authority, route.path, route.ordinal)
                }
            }

        }

        /**
         * UriMatcher takes paths without a leading slash, so "/main" is registered as "main". A
         * null path is passed through unchanged.
         */
        private fun addRoute(authority: String, path: String?, match: Int) {
            var path = path
            if (path != null && path[0] == '/') {
                path = path.substring(1)
            }
            URI_MATCHER.addURI(authority, path, match)
        }

        /**
         * 打开 scheme 链接，.apk 链接则下载并安装
         */
        fun openUrl(context: Activity, schemeStr: String?, fromWeb: Boolean, color: Int = R.color.white): Boolean {

            if (TextUtils.isEmpty(schemeStr)) return false
            // An APK link is always reported as handled, even though the download runs
            // asynchronously and may still fail.
            if (schemeStr!!.endsWith(".apk")) {
                downloadApk(schemeStr)
                return true
            } else {
                val uri = Uri.parse(schemeStr)
                // No bundle is passed, and the link is treated as neither a pending intent nor a
                // group message.
                return handleWebClick(context, uri, null, fromWeb, false, false,color)
            }
        }

        /**
         * 下载的apk放到应用私有目录，已下载则直接安装
         */
        private fun downloadApk(url: String) {

            var apkDir = ""
            // If the external files directory is null or throws, the internal files directory is
            // used instead.
            try {
                apkDir = App.instance.getExternalFilesDir(null)!!.absolutePath + AppConfig.otherApkDir
            } catch (e: Exception) {
                e.printStackTrace()
                apkDir = App.instance.filesDir.absolutePath + AppConfig.otherApkDir
            }

            var fileName = ""
            try {
                // Hashing the URL gives the same URL the same file name, so a repeat request
                // reuses the earlier download.
                fileName = HashUtils.getMD5(url) + ".apk"
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            }

            Logger.debug("hhh---,path: $apkDir$fileName")
            val file = File(apkDir + fileName)
            // Reinstalls without downloading only when the cached file still passes the APK check.
            // A partial or corrupt file is downloaded again.
            if (file.exists() && ApkChecker.isValidApk(App.instance, file.path)) {
                installApk(file)
            } else {
                Downloader.download(url, file, object : DownloadListener() {

                    override fun onDownloadStart() {
                        ToastUtils.show("开始下载...")
                        // Logs an analytics event with the URL, both at download start and on
                        // success.
                        MobclickAgent.onEvent(App.instance, UmengEvent.click_apk_startdownload.eventId(),
                                UmengEvent.click_apk_startdownload.eventParams(url))
                    }

                    override fun onDownloadSuccess() {
                        ToastUtils.show("下载成功！")
                        installApk(file)

                        MobclickAgent.onEvent(App.instance, UmengEvent.apk_finishdownload.eventId(),
                                UmengEvent.apk_finishdownload.eventParams(url))

                    }
                })
            }
        }

        /**
         * 安装Apk。7.0以上需特殊处理
         */
        private fun installApk(file: File) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                installApkWithProvider(App.instance, file)
            } else {
                val i = Intent()
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                i.action = Intent.ACTION_VIEW
                i.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
                App.instance.startActivity(i)
            }
        }

        /**
         * 使用provider的方法进行安装Apk
         */
        private fun installApkWithProvider(context: Context, file: File) {
            // The authority must match the FileProvider declared in the manifest, or getUriForFile
            // throws.
            val fileUri = FileProvider.getUriForFile(context, App.instance.packageName + ".fileprovider", file)
            val install = Intent()
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            install.action = Intent.ACTION_VIEW
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            install.setDataAndType(fileUri, "application/vnd.android.package-archive")

            // 获取能处理安装包的应用
            val resInfoList = context.packageManager.queryIntentActivities(install, PackageManager.MATCH_DEFAULT_ONLY)
            // 然后给这些应用都授权
            for (resolveInfo in resInfoList) {
                val packageName = resolveInfo.activityInfo.packageName
                context.grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(install)
        }

        fun handleWebClick(context: Activity, uri: Uri, bundle: Bundle?, fromWeb: Boolean, isPendingIntent: Boolean, fromGroupMsg: Boolean,color: Int): Boolean {
            Logger.debug("bundle = $bundle")
            val route: Route

            // UriMatcher compares only the authority and the path, not the scheme. For example,
            // "<anything>://app/gameDetail?id=5" gives the ordinal of GAME_DETAIL.
            val match = URI_MATCHER.match(uri)

            // NO_MATCH is -1, so that value and anything out of range fall back to NONE.
            if (match >= 0 && match < Route.values().size) {
                route = Route.values()[match]
            } else {
                route = Route.NONE
            }
            Logger.debug("hhh---,handleWebClick = $route")
            when (route) {
                Route.MAIN -> {
                    // With no stored device id, startup runs through the welcome screen. Otherwise
                    // the task of the last activity is brought forward.
                    if (TextUtils.isEmpty(AppStorage.deviceId)) {
                        val welcomeIntent = Intent()
                        welcomeIntent.setClass(context, WelcomeActvity::class.java)
                        context.startActivity(welcomeIntent)
                    } else {
                        moveToFront(context, App.instance.lastActivity!!)
                    }
                    return true
                }

                Route.STEPINFO -> {
                    return true
                }

                Route.GAME_DETAIL -> {
                    val startGameEvent = StartGameEvent()
                    // The id is null when the query has no "id" parameter. The event is posted
                    // either way.
                    startGameEvent.id = uri.getQueryParameter("id")
                    EventBus.getDefault().post(startGameEvent)

                    return true
                }


                else -> {
                    // Only web-originated links fall through to the in-app browser. Others are
                    // reported as unhandled.
                    if (!fromWeb) {
                        return false
                    }
                    val url = uri.toString()

                    // Registered routes without a case here, such as GAME or TASK, land in this
                    // branch. Under the app's own scheme they are treated as needing a newer
                    // version.
                    if (url.startsWith(AppConfig.AppInfo.appName + "://app/")) {
                        ToastUtils.show("请安装新版后重试")
                        return true
                    }
                    // Links from a pending intent skip reordering the task, since lastActivity is
                    // not touched on that path.
                    if (!isPendingIntent) {
                        moveToFront(context, App.instance.lastActivity!!)
                    }

                    try {
                        URL(url)
                        AppWebActivity.start(context, url, color)

                    } catch (e: MalformedURLException) {
                        e.printStackTrace()
                        return false
                    }

                }
            }

            return true

        }

        // 把指定 Activity 所在的任务栈切到前台
        private fun moveToFront(context: Context, activity: Activity) {
            // This reorders tasks by taskId with no extra flags, so the whole task comes to the
            // front, not just the one activity.
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            activityManager.moveTaskToFront(activity.taskId, 0)
        }


    }

    // 新功能页的路由必须在这里添加
    enum class Route(path: String?) {
        /**
         * NONE has no path and is skipped during registration, so a match never yields it.
         */
        NONE(null),
        MAIN("/main"),
        STEPINFO("/stepInfo"),
        GAME("/game"),
        TASK("/task"),
        INDEX("/index"),
        MINE("/mine"),
        WHEEL_SURF("/wheelSurf"),
        RECOMMEND("/recommend"),
        COIN_PK("/coinPk"),
        GUESS("/guess"),
        XIAN_WAN("/xianwan"),
        GO_EXCLUSIVE("/goexclusive"),
        TIMEDBOOT("/timedboot"),
        EXCHANGEGUIDE("/exchangeguide"),
        GAME_DETAIL("/gameDetail");

        /**
         * A null path is stored as an empty string.
         */
        val path: String = path ?: ""
        val authority: String = OPENURL_AUTHORITY
    }
}
