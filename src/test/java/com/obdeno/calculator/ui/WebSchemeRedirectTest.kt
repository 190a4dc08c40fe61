/*
 * Robolectric tests for WebSchemeRedirect's link routing and for the update flow, run against a
 * local HTTP server that serves an apk and the update JSON. Handlers count requests on server
 * threads, while the test thread polls through waitFor, which also drains the main looper so that
 * UI-thread callbacks run.
 */
package com.obdeno.calculator.ui

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.core.content.FileProvider
import com.obdeno.calculator.AppConfig
import com.obdeno.calculator.AppStorage
import com.obdeno.calculator.bean.StartGameEvent
import com.obdeno.calculator.image.HashUtils
import com.qqxx.calculator.master.R
import com.sun.net.httpserver.HttpServer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class WebSchemeRedirectTest {

    /**
     * Port 0 lets the system pick a free port, and base reads the real one.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Atomic because server threads increment these counters while the test thread reads them.
     */
    private val apkRequests = AtomicInteger()
    private val updateRequests = AtomicInteger()
    /**
     * The update tests expect 2 to be above the installed version and 1 not to be.
     */
    private var offeredVersionCode = 2
    private val base get() = "http://127.0.0.1:${server.address.port}"
    private val application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server.createContext("/app.apk") { exchange ->
            apkRequests.incrementAndGet()
            // Each request rereads the archive and is counted, which proves that later opens reuse
            // the stored file.
            val apk = File("target/app.ap_").readBytes()
            exchange.sendResponseHeaders(200, apk.size.toLong())
            exchange.responseBody.use { it.write(apk) }
        }
        server.createContext("/update.json") { exchange ->
            val json = """{"versionCode": $offeredVersionCode, "apkUrl": "$base/app.apk", "content": "修复问题"}""".toByteArray()
            exchange.sendResponseHeaders(200, json.size.toLong())
            exchange.responseBody.use { it.write(json) }
            // Counted only after the body is written, so a count of 1 means the reply was sent.
            updateRequests.incrementAndGet()
        }
        server.start()
        // FileProvider 缓存了第一个测试的目录，每个测试的目录不同
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Must be set before home(), whose setup starts the update check.
        AppConfig.updateUrl = "$base/update.json"
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * Polls every 20 ms for up to 10 s and drains the main looper each round; the assertion fails
     * the test on timeout.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    @Test
    fun apkLinkDownloadsOnceThenInstallsThroughFileProvider() {
        val activity = home()
        val url = "$base/app.apk"
        assertTrue(WebSchemeRedirect.openUrl(activity, url, false))
        var install: Intent? = null
        waitFor { install = shadowOf(application).nextStartedActivity; install != null }
        assertTrue(ShadowToast.showedToast("开始下载..."))
        assertTrue(ShadowToast.showedToast("下载成功！"))
        // Stored in the app's external files directory as otherApkDir, then the URL's 32-character
        // MD5, then ".apk".
        val file = File(application.getExternalFilesDir(null), AppConfig.otherApkDir + HashUtils.getMD5(url) + ".apk")
        assertEquals(File("target/app.ap_").length(), file.length())
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertEquals("com.qqxx.calculator.master.fileprovider", install!!.data!!.authority)

        // A second open finds the file and starts the install at once with the same URI, sending
        // no new request.
        assertTrue(WebSchemeRedirect.openUrl(activity, url, false))
        assertEquals(install!!.data, shadowOf(application).nextStartedActivity.data)
        assertEquals(1, apkRequests.get())
        assertFalse(WebSchemeRedirect.openUrl(activity, "", false))
    }

    /**
     * Records the id of a StartGameEvent posted on the default EventBus.
     */
    class GameSubscriber {
        var id: String? = null

        @Subscribe
        fun onStartGame(event: StartGameEvent) {
            id = event.id
        }
    }

    @Test
    fun linksFollowTheirRoutes() {
        val activity = home()
        val started = shadowOf(activity)
        // Without a stored device id, main routes to WelcomeActvity; once an id exists, nothing is
        // started.
        assertTrue(WebSchemeRedirect.openUrl(activity, "x://app/main", true))
        assertEquals(WelcomeActvity::class.java.name, started.nextStartedActivity.component!!.className)
        AppStorage.deviceId = "device"
        assertTrue(WebSchemeRedirect.openUrl(activity, "x://app/main", true))
        assertNull(started.nextStartedActivity)
        assertTrue(WebSchemeRedirect.openUrl(activity, "x://app/stepInfo", true))

        val subscriber = GameSubscriber()
        EventBus.getDefault().register(subscriber)
        // @Subscribe defaults to POSTING, which delivers on the posting thread, so the id is set
        // before openUrl returns.
        assertTrue(WebSchemeRedirect.openUrl(activity, "x://app/gameDetail?id=42", false))
        EventBus.getDefault().unregister(subscriber)
        assertEquals("42", subscriber.id)

        val page = "https://example.org/page"
        assertFalse(WebSchemeRedirect.handleWebClick(activity, Uri.parse(page), null, false, false, false, R.color.white))
        // The newPage route on the appName scheme should show the install-newer-version toast,
        // which is posted, so the looper is idled first.
        assertTrue(WebSchemeRedirect.openUrl(activity, AppConfig.AppInfo.appName + "://app/newPage", true))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("请安装新版后重试", ShadowToast.getTextOfLatestToast())
        // An http(s) page opens AppWebActivity with the page as its url extra.
        assertTrue(WebSchemeRedirect.openUrl(activity, page, true))
        val web = started.nextStartedActivity
        assertEquals(AppWebActivity::class.java.name, web.component!!.className)
        assertEquals(page, web.getStringExtra("url"))
        assertFalse(WebSchemeRedirect.openUrl(activity, "foo://bar", true))
    }

    @Test
    fun newerVersionOffersUpdateThatDownloadsTheApk() {
        home()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("修复问题", shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { apkRequests.get() == 1 && ShadowToast.showedToast("下载成功！") }
    }

    @Test
    fun sameVersionShowsNothing() {
        offeredVersionCode = 1
        home()
        // The reply is counted before the client handles it, so the pause and idle let the
        // UI-thread result land before the assertion.
        waitFor { updateRequests.get() == 1 }
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
