/*
 * Robolectric tests for HomeActivity: the launch path, load progress and back navigation, the
 * page's JavaScript bridge for saving images, the device id and reward videos, plus the banner
 * message and file picking. The helpers build the activity, reach the platform WebView inside
 * wvTask, fetch the object registered under "Android", and drain the main looper so that posted
 * work runs.
 */
package com.obdeno.calculator.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.ValueCallback
import android.widget.FrameLayout
import android.widget.TextView
import com.obdeno.calculator.AppConfig
import com.obdeno.calculator.AppStorage
import com.qqxx.calculator.master.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import com.tencent.smtt.sdk.WebView as X5WebView

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    /**
     * Takes the platform view wrapped by the wvTask WebView, so that Robolectric's shadow can read
     * its clients, its loaded URL and its back history.
     */
    private fun webView(activity: Activity) = activity.findViewById<X5WebView>(R.id.wvTask).view as android.webkit.WebView

    private fun bridge(activity: Activity) = shadowOf(webView(activity)).getJavascriptInterface("Android") as HomeActivity.JsInterface

    /**
     * Runs every main-looper task that is already due; tasks scheduled for later need idleFor.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Builds a one-color PNG, width by 10, as a base64 data URI, and NO_WRAP keeps it on one line.
     * For example, width 40 should be saved 20 wide.
     */
    private fun dataUri(width: Int, color: Int): String {
        val bitmap = Bitmap.createBitmap(width, 10, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(color)
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    @Test
    fun launcherStoresDeviceIdOnceAndOpensHome() {
        val welcome = Robolectric.buildActivity(WelcomeActvity::class.java).setup().get()
        // Welcome must have written a non-empty id on its first run.
        val id = AppStorage.deviceId
        assertFalse(id.isNullOrEmpty())
        assertTrue(welcome.isFinishing)
        val intent = shadowOf(welcome).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, intent.component!!.className)
        val home = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        assertEquals("https://app.example/master/#/", shadowOf(webView(home)).lastLoadedUrl)
        // A second Welcome run must keep the existing id, because it writes only when the id is
        // empty.
        Robolectric.buildActivity(WelcomeActvity::class.java).setup()
        assertEquals(id, AppStorage.deviceId)
    }

    @Test
    fun homeShowsProgressUntil80AndGoesBackInHistory() {
        val activity = home()
        val web = webView(activity)
        val chrome = shadowOf(web).webChromeClient
        // Progress below 80 keeps the progress bar shown and the page hidden; at 80 they swap.
        chrome.onProgressChanged(web, 50)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressBar).visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.wvTask).visibility)
        chrome.onProgressChanged(web, 80)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.wvTask).visibility)

        // With history, back steps the page back and keeps the activity open; without it, back
        // finishes the activity.
        shadowOf(web).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(web).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun saveImageWritesHalfSizeJpegsAndScansThem() {
        val bridge = bridge(home())
        bridge.saveImage(dataUri(40, 0xFFFF0000.toInt()))
        // The short pause separates the two saves in time, and the width check needs two separate
        // files.
        Thread.sleep(5)
        bridge.saveImage(dataUri(20, 0xFF0000FF.toInt()))
        idle()
        val dir = File(Environment.getExternalStorageDirectory(), "Master")
        // Half size: 40 wide gives 20 and 20 gives 10, which sort to [10, 20].
        val widths = dir.listFiles()!!.map { it.readBytes().let { b -> BitmapFactory.decodeByteArray(b, 0, b.size).width } }.sorted()
        assertEquals(listOf(10, 20), widths)
        assertEquals("图片已保存至：$dir", ShadowToast.getTextOfLatestToast())
        // Each saved file triggers one media-scanner broadcast, so two saves give two.
        val scans = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.filter { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE }
        assertEquals(2, scans.size)
    }

    @Test
    fun saveImageOfPayloadThatIsNoImageSavesNothing() {
        // Valid base64 that is not a bitmap must produce no file and no toast.
        bridge(home()).saveImage("data:image/png;base64," + Base64.encodeToString("not an image".toByteArray(), Base64.NO_WRAP))
        idle()
        // listFiles() is null when the folder does not exist, so a missing folder and an empty one
        // both pass.
        assertNull(File(Environment.getExternalStorageDirectory(), "Master").listFiles()?.firstOrNull())
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun saveImageThatCannotBeWrittenIsNeitherToldSavedNorScanned() {
        // A plain file at the folder's path stops the folder from being created, so the write
        // fails.
        File(Environment.getExternalStorageDirectory(), "Master").writeText("a file where the folder should be")
        bridge(home()).saveImage(dataUri(20, 0xFF00FF00.toInt()))
        idle()
        assertNull(ShadowToast.getLatestToast())
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.none { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE })
    }

    @Test
    fun bridgeGivesStoredDeviceId() {
        // Welcome runs first so that a device id is stored to compare against.
        Robolectric.buildActivity(WelcomeActvity::class.java).setup()
        assertEquals(AppStorage.deviceId, bridge(home()).getDeviceId())
    }

    @Test
    fun rewardVideoPlaysWhenLoadedAndWaitsForNextLoad() {
        val bridge = bridge(home())
        // 第一次时广告已加载；第二次在关闭后重新加载的广告到达前调起
        bridge.jsShowVideo()
        bridge.jsShowVideo()
        idle()
        // This also runs tasks scheduled up to one second ahead, so any delayed step before the
        // second play gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val plays = ShadowLog.getLogsForTag("Master").filter { it.msg.startsWith("reward play complete") }
        assertEquals(2, plays.size)
    }

    @Test
    fun rewardVideoReloadsAfterLoadErrorAndPlaysOnceLoaded() {
        // An empty id makes AdManager report onAdLoadedError.
        AppConfig.AdIds.rewardId = ""
        try {
            bridge(home()).jsShowVideo()
            idle()
        } finally {
            // Restored before the clock advances, so the reload after the error uses a valid id;
            // AppConfig is shared by every test in the process.
            AppConfig.AdIds.rewardId = "reward_video"
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Exactly one play: the failed load must not play, and the reload must.
        assertEquals(1, ShadowLog.getLogsForTag("Master").count { it.msg.startsWith("reward play complete") })
    }

    @Test
    fun bannerMessagePutsPlaceholderIntoAdFrame() {
        val activity = home()
        (activity as HomeActivity).handler.sendEmptyMessage(2)
        idle()
        val frame = activity.findViewById<FrameLayout>(R.id.fl_ad2)
        val banner = frame.getChildAt(0) as TextView
        assertEquals("广告", banner.text)
        assertEquals(445, banner.layoutParams.width)
        assertEquals(90, banner.layoutParams.height)
    }

    @Test
    fun fileChooserHandsPickedUriToPage() {
        val activity = home()
        val web = webView(activity)
        var received: Array<Uri>? = null
        // The page's file request should start a GET_CONTENT picker through FileChooser.
        shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { received = it }, null)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        val picked = Uri.parse("content://media/external/images/1")
        // The result travels through BaseActivity.onActivityResult and FileChooser to
        // HomeActivity's callback, and from there to the page's ValueCallback.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(picked), received?.toList())
    }
}
