/*
 * Hosts a single WebView that loads the app's web page and connects it to native code. The page
 * calls the JsInterface methods registered as "Android", and a video request is posted to the
 * handler, which polls until the rewarded ad started by loadAd is ready and then shows it.
 * onCreate runs the update check and then initWebView, which starts the first ad load before it
 * configures and loads the page. The ad state lives in adLoaded and adLoading: loadAd sets them
 * and the AdListener callbacks update them, and onAdClosed reloads so that the next request finds
 * a fresh ad.
 */
package com.obdeno.calculator.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.view.Window
import android.webkit.JavascriptInterface
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.obdeno.calculator.AppConfig
import com.obdeno.calculator.BaseActivity
import com.obdeno.calculator.UserInfoModel
import com.obdeno.calculator.ad.AdListener
import com.obdeno.calculator.ad.loader.AdManager
import com.obdeno.calculator.ad.loader.BannerAd
import com.obdeno.calculator.ad.player.AdPlayer
import com.obdeno.calculator.image.Base64BitmapLoader
import com.obdeno.calculator.image.FileChooser
import com.obdeno.calculator.image.IntentHelper
import com.obdeno.calculator.image.Logger
import com.obdeno.calculator.image.UpdateChecker
import com.qqxx.calculator.master.R
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

class HomeActivity : BaseActivity(), AdListener {

    companion object {
        @JvmStatic
        fun show(context: Context) {
            IntentHelper.start(context, HomeActivity::class.java, false, null)
        }
    }

    var mUploadMessageForAndroid5: ValueCallback<Array<Uri>>? = null
    /**
     * If this is set, onShowFileChooser completes it with null before it opens a new chooser.
     */
    var mUploadMessage: ValueCallback<Uri>? = null

    private var adManager: AdManager? = null
    /**
     * adLoaded and adLoading are both set by loadAd (false and true) and then by onAdLoaded (true
     * and false). The error callbacks clear only adLoading, so waitForAd's next tick sees no ad
     * and no load in flight, and starts a new load.
     */
    private var adLoaded: Boolean = false
    private var adLoading: Boolean = false

    private var url: String = "https://app.example/master/#/"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_home)
        window.setFormat(PixelFormat.TRANSPARENT)
        UpdateChecker(this, this).check(false, false, null)
        initWebView()
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * waitForAd and the banner setup run there rather than on the thread that calls the JavaScript
     * bridge. what 1 starts the rewarded-video flow, and what 2 puts a banner into fl_ad2.
     */
    val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            Logger.log("hhh---,handlerMsg:${msg.what}")
            when (msg.what) {
                1 -> {
                    // 视频广告
                    waitForAd()
                }
                2 -> {
                    val layout: FrameLayout = findViewById<FrameLayout>(R.id.fl_ad2)!!
                    showBannerAd(layout)
                }
            }

        }
    }

    val FILE_CHOOSER_RESULT_CODE_FOR_ANDROID_5 = 2

    inner class JsInterface {
        @JavascriptInterface
        fun saveImage(path: String) {
            // The string goes straight to Base64BitmapLoader.decodeBase64, with this activity as
            // the context.
            Base64BitmapLoader().decodeBase64(path, this@HomeActivity)
            Log.i("hhh--", "path==${path}")
        }

        @JavascriptInterface
        fun getDeviceId(): String {
            return UserInfoModel.getDeviceId()

        }

        @JavascriptInterface
        fun jsShowVideo() {
            val msg = Message();
            msg.what = 1
            handler.sendMessage(msg)
            Log.i("hhh--", "视频调起来")
        }

    }

    private fun showBannerAd(layout: FrameLayout) {
        // Uses the first entry of AppConfig.AdIds.splashIds with a 445 by 90 size, and get(0)
        // throws if that list is empty.
        BannerAd(
            this@HomeActivity,
            AppConfig.AdIds.splashIds.get(0),
            layout,
            445,
            90
        )
    }


    /**
     * Simply delegates to loadAd, which throws away any previous AdManager.
     */
    private fun reloadAd() {

        loadAd()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        // The ad load starts before the page is set up, so an ad is usually already loading by the
        // time the page can ask for one.
        reloadAd()

        findViewById<WebView>(R.id.wvTask).settings.setSupportZoom(true)
        //设置加载http和https混用
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            findViewById<WebView>(R.id.wvTask).settings.mixedContentMode =
                WebSettings.LOAD_NORMAL
        }
        findViewById<WebView>(R.id.wvTask).settings.builtInZoomControls = true
        findViewById<WebView>(
            R.id.wvTask

        ).setBackgroundColor(
            resources.getColor(R.color.black1A1C20)
        ) // 设置背景色
        findViewById<WebView>(R.id.wvTask).background.alpha = 0 // 设置填充透明度 范围：0-255
        findViewById<WebView>(R.id.wvTask).settings.displayZoomControls = true

        // Network images stay blocked until onPageFinished sees progress 100 and unblocks them, so
        // text can render first.
        findViewById<WebView>(R.id.wvTask).settings.blockNetworkImage = true//首先阻塞图片
        findViewById<WebView>(R.id.wvTask).settings.loadsImagesAutomatically = true//加载图片

        findViewById<WebView>(R.id.wvTask).settings.defaultTextEncodingName = "utf-8"


        findViewById<WebView>(R.id.wvTask).settings.setAppCacheEnabled(true)
        findViewById<WebView>(R.id.wvTask).settings.setDatabaseEnabled(true)
        findViewById<WebView>(R.id.wvTask).settings.setAllowContentAccess(true)
        //这行代码设置 LocalStorage 和 SessionStorage 是否可用，默认是false
        findViewById<WebView>(R.id.wvTask).settings.domStorageEnabled = true
        findViewById<WebView>(R.id.wvTask).settings.cacheMode = WebSettings.LOAD_DEFAULT
        // 1024 * 1024 * 8 = 8,388,608 bytes, an 8 MB app cache.
        findViewById<WebView>(R.id.wvTask).settings.setAppCacheMaxSize((1024 * 1024 * 8).toLong())
        val appCachePath = applicationContext.codeCacheDir.absolutePath
        findViewById<WebView>(R.id.wvTask).settings.setAppCachePath(appCachePath)
        findViewById<WebView>(R.id.wvTask).settings.setAllowFileAccess(true)
        findViewById<WebView>(R.id.wvTask).settings.setAppCacheEnabled(true)

        // The interface is registered before loadUrl, so window.Android is already present on the
        // first page load.
        findViewById<WebView>(R.id.wvTask).addJavascriptInterface(
            JsInterface(),
            "Android"
        )
        findViewById<WebView>(R.id.wvTask).loadUrl(url)
        findViewById<WebView>(R.id.wvTask).webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(webView: WebView, newProgress: Int) {
                // Below 80 the spinner shows and the page is hidden. For example, 79 keeps the
                // spinner, while 80 hides it and reveals the WebView before loading fully ends.
                if (newProgress < 80) {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                    findViewById<WebView>(R.id.wvTask).visibility = View.INVISIBLE
                } else {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    findViewById<WebView>(R.id.wvTask).visibility = View.VISIBLE
                }
            }

            //上传图片回调
            //for Android 5.0+(21版本)
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Any earlier pending callback is completed with null so the page request is not
                // left waiting.
                if (mUploadMessage != null) {
                    mUploadMessage?.onReceiveValue(null)
                }
                Log.i("hhh--", "onShowFileChooser")
                // filePathCallback is completed only when FileChooser delivers a Uri. Returning
                // true tells the WebView that this activity owns the callback.
                FileChooser.chooseFile(this@HomeActivity, object : FileCallback {
                    override fun onFileReceived(urlImage: Uri) {
                        filePathCallback.onReceiveValue(arrayOf(urlImage))
                    }
                })

                return true
            }
        }
        findViewById<WebView>(R.id.wvTask).webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // onPageFinished can fire before loading is complete, so images are unblocked only
                // once progress reaches 100.
                if (findViewById<WebView>(R.id.wvTask).progress == 100) {
                    findViewById<WebView>(R.id.wvTask).settings.blockNetworkImage =
                        false//最后将其改为false
                    if (!findViewById<WebView>(R.id.wvTask).settings.loadsImagesAutomatically) {
                        findViewById<WebView>(R.id.wvTask).settings.loadsImagesAutomatically =
                            true
                    }
                    super.onPageFinished(view, url)
                }
            }
        }
    }


    /**
     * Each call builds a new AdManager and replaces the old reference, with this activity as its
     * listener.
     */
    private fun loadAd() {
        adLoaded = false
        adLoading = true
        adManager = AdManager(this)
        adManager?.setAdListener(this)
        // 这里加载激励广告
        adManager?.load(AppConfig.AdIds.rewardId)
    }

    /**
     * Polls once a second until an ad is ready. For example, if the page asks at t=0 and
     * onAdLoaded fires at 2.5 s, the ad shows on the tick at 3 s. If a load failed, adLoading is
     * false and the next tick starts a new one.
     */
    private fun waitForAd() {
        if (adLoaded) adManager?.showAd() else {
            if (!adLoading) loadAd() // 广告没有加载时，重新加载
            handler.postDelayed({ waitForAd() }, 1000)
        }
    }

    override fun onAdError() {
        adLoading = false
    }

    override fun onAdLoadedError() {
        adLoading = false
    }

    override fun onAdClosed() {
        // Reloading after each close means the next jsShowVideo usually finds adLoaded already
        // true.
        loadAd()

    }

    override fun onAdLoaded() {
        adLoaded = true
        adLoading = false
    }

    override fun onAdPlayComplete() {
        // Runs only after the whole video has played, not on skip or close.
        AdPlayer.play(this)
    }

    override fun onAdShowed() {
    }

    override fun onAdSkip() {
    }

    /**
     * Used by onShowFileChooser to receive the Uri that FileChooser picked.
     */
    interface FileCallback {
        fun onFileReceived(urlImage: Uri)
    }

    override fun onBackPressed() {
        // Back first walks the WebView's own history and leaves the activity only when there is
        // none.
        if (findViewById<WebView>(R.id.wvTask).canGoBack()) {
            findViewById<WebView>(R.id.wvTask).goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        if (findViewById<WebView>(R.id.wvTask) != null)
            findViewById<WebView>(R.id.wvTask).destroy()
        // Removing pending callbacks stops the waitForAd polling loop from running after destroy.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()

    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onResume() {
        super.onResume()
        // JavaScript is switched on only here. Because onResume follows onCreate, this also covers
        // the first start.
        findViewById<WebView>(R.id.wvTask).onResume()
        findViewById<WebView>(R.id.wvTask)?.settings?.setJavaScriptEnabled(true)
    }
}
