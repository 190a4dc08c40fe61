/*
 * A full-screen web page. start() packs the url and a background color resource id into the
 * intent, and onCreate reads them back by the same keys to build a WebView with JavaScript on that
 * loads the url.
 */
package com.obdeno.calculator.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.obdeno.calculator.BaseActivity
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

// 在应用内打开网页
class AppWebActivity : BaseActivity() {

    companion object {
        fun start(context: Context, url: String, color: Int) {
            val intent = Intent(context, AppWebActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("color", color)
            context.startActivity(intent)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        // The color extra is a resource id resolved through resources, such as R.color.white, not
        // an ARGB value.
        webView.setBackgroundColor(resources.getColor(intent.getIntExtra("color", 0)))
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        webView.loadUrl(intent.getStringExtra("url"))
        setContentView(webView)
    }
}
