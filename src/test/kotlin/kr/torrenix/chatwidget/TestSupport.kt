package kr.torrenix.chatwidget

import android.content.Context
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.view.children
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kr.torrenix.chatwidget.data.Prefs
import kr.torrenix.chatwidget.data.store
import kr.torrenix.chatwidget.overlay.EdgeTabView
import kr.torrenix.chatwidget.overlay.OverlayService
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

// Helpers shared by the tests.

val app: Context get() = ApplicationProvider.getApplicationContext()

/** Runs the main looper, with a second of its clock for animations and delayed posts. */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

/**
 * Empties the settings store (one DataStore lives for the whole JVM) and stores [onboarded],
 * before the activity of a compose rule with a later order starts.
 */
fun prefsRule(onboarded: Boolean) = TestRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            runBlocking { app.store.edit { it.clear() } }
            Prefs.set(app, Prefs.ONBOARDED, onboarded)
            base.evaluate()
        }
    }
}

/** Leaves the activity and comes back, as from the system settings: App gets a new tick. */
fun ActivityScenario<*>.resume() {
    moveToState(Lifecycle.State.STARTED)
    moveToState(Lifecycle.State.RESUMED)
}

fun View.findWebView(): WebView? = this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.findWebView() }

fun touch(view: View, action: Int, x: Float, y: Float) =
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

fun mainFrame(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** The main frame fails to load, as WebView reports it. */
fun WebView.fail() = shadowOf(this).webViewClient.onReceivedError(this, mainFrame(url ?: ""), object : WebResourceError() {
    override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
    override fun getDescription() = "offline"
})

/** OverlayService started as Android starts it, with its windows and the panel's page. */
class Widget {
    val controller = Robolectric.buildService(OverlayService::class.java).create().startCommand(0, 1)
    private val views get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
    val tab get() = views.filterIsInstance<EdgeTabView>().single()
    val panel get() = views.single { it !is EdgeTabView && (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY } as ViewGroup
    val panelLp get() = panel.layoutParams as WindowManager.LayoutParams
    val web get() = (panel.getChildAt(0) as ViewGroup).getChildAt(0) as WebView
    val expanded get() = panel.visibility == View.VISIBLE
    fun overlays() = views.filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    /** The page posts [json] through the bridge. */
    fun post(json: String) {
        val bridge = shadowOf(web).getJavascriptInterface("AndroidBridge")
        bridge.javaClass.getMethod("postMessage", String::class.java).invoke(bridge, json)
        idle()
    }

    /** The last message handed to the page. */
    fun sent() = JSONObject(shadowOf(web).lastEvaluatedJavascript.substringAfter("onNativeMessage(").removeSuffix(")"))

    fun tap() {
        touch(tab, MotionEvent.ACTION_DOWN, 5f, 500f)
        touch(tab, MotionEvent.ACTION_UP, 5f, 500f)
        idle()
    }
}

/** Base of the tests on a running widget: onboarded, the widget started on first use and stopped after. */
@RunWith(RobolectricTestRunner::class)
abstract class RunningWidget {
    @get:Rule
    val prefs = prefsRule(onboarded = true)

    protected val widget by lazy { Widget().also { idle() } }

    @After
    fun stop() {
        widget.controller.destroy()
    }
}
