package kr.torrenix.chatwidget

import android.content.ClipboardManager
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.WindowManager
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import kr.torrenix.chatwidget.data.Prefs
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/** The panel's chat page and its bridge, through PanelController as OverlayService joins it. */
class WidgetPageTest : RunningWidget() {
    /** Posts [json] and waits for the answer of [type], which may come from a thread of the panel's own. */
    private fun ask(json: String, type: String): JSONObject {
        widget.web.evaluateJavascript("", null)
        widget.post(json)
        repeat(100) {
            idle()
            if (shadowOf(widget.web).lastEvaluatedJavascript?.contains("\"type\":\"$type\"") == true) return widget.sent()
            Thread.sleep(50)
        }
        error("no $type answer")
    }

    @Test
    fun readyAnswersWithTheStateAndOtherTextIsDropped() {
        widget.post("not json")
        widget.post("""{"type":"ready"}""")
        val state = widget.sent()
        assertEquals("state", state.getString("type"))
        assertEquals("right", state.getString("side"))
        assertEquals(false, state.getBoolean("enlarged"))
        assertEquals(100, state.getInt("opacity"))
        assertEquals("system", state.getString("theme"))
        assertEquals("light", state.getString("themeResolved"))
        assertEquals("", state.getString("tab"))
    }

    @Test
    fun setTabStoresOnlyValidIds() {
        widget.post("""{"type":"setTab","tab":"chat_1"}""")
        widget.post("""{"type":"setTab","tab":"no spaces!"}""")
        assertEquals("chat_1", Prefs.get(app, Prefs.TAB, ""))
    }

    @Test
    fun setSettingClampsOpacityStoresKnownThemesAndMovesTheSide() {
        widget.post("""{"type":"setSetting","key":"opacity","value":5,"commit":false}""")
        assertEquals(0.3f, (widget.panel.getChildAt(0)).alpha, 0.001f)
        assertEquals(-1, Prefs.get(app, Prefs.OPACITY, -1))
        widget.post("""{"type":"setSetting","key":"opacity","value":5,"commit":true}""")
        assertEquals(30, Prefs.get(app, Prefs.OPACITY, -1))

        widget.post("""{"type":"setSetting","key":"theme","value":"neon"}""")
        assertEquals("none", Prefs.get(app, Prefs.THEME, "none"))
        widget.post("""{"type":"setSetting","key":"theme","value":"dark"}""")
        assertEquals("dark", Prefs.get(app, Prefs.THEME, "none"))
        assertEquals("dark", widget.sent().getString("themeResolved"))

        widget.post("""{"type":"setSetting","key":"side","value":"left"}""")
        assertEquals("left", Prefs.get(app, Prefs.SIDE, ""))
        assertEquals(Gravity.LEFT or Gravity.TOP, widget.tab.lp.gravity)
        assertEquals(Gravity.LEFT, widget.panelLp.gravity and Gravity.HORIZONTAL_GRAVITY_MASK)
    }

    @Test
    fun enlargeTogglesFullScreenAndCollapseOrAnOutsideTouchClose() {
        widget.tap()
        widget.post("""{"type":"enlarge"}""")
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, widget.panelLp.width)
        widget.post("""{"type":"enlarge"}""")
        assertTrue(widget.panelLp.width > 0)
        widget.post("""{"type":"collapse"}""")
        assertFalse(widget.expanded)
        widget.tap()
        touch(widget.panel, MotionEvent.ACTION_OUTSIDE, 0f, 0f)
        idle()
        assertFalse(widget.expanded)
    }

    @Test
    fun swipeOutwardPastTheThresholdCollapsesAndAShortOneSnapsBack() {
        fun drag(dx: Float) {
            widget.tap()
            touch(widget.panel, MotionEvent.ACTION_DOWN, 100f, 200f)
            widget.post("""{"type":"swipeStart"}""")
            touch(widget.panel, MotionEvent.ACTION_MOVE, 100f + dx, 200f)
            touch(widget.panel, MotionEvent.ACTION_UP, 100f + dx, 200f)
            idle()
        }
        drag(10f)
        assertTrue(widget.expanded)
        assertEquals(0f, widget.panel.getChildAt(0).translationX)
        drag(300f)
        assertFalse(widget.expanded)
    }

    @Test
    fun focusAndClipboard() {
        widget.tap()
        widget.post("""{"type":"focus","on":true}""")
        assertEquals(0, widget.panelLp.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        widget.post("""{"type":"focus","on":false}""")
        assertTrue(widget.panelLp.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE != 0)

        widget.post("""{"type":"copy","text":"안녕"}""")
        assertEquals("안녕", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals("안녕", ask("""{"type":"paste"}""", "paste").getString("text"))
    }

    @Test
    fun saveImageAnswersWhetherItSaved() {
        assertTrue(ask("""{"type":"saveImage","name":"a.png","data":"data:image/png;base64,iVBORw0KGgo="}""", "saved").getBoolean("ok"))
        assertFalse(ask("""{"type":"saveImage","name":"b.png","data":"data:image/png;base64,@@@"}""", "saved").getBoolean("ok"))
    }

    @Test
    fun fetchImageAnswersADataUrlForHttpsOnly() {
        val store = File.createTempFile("key", ".p12").apply { delete() }
        ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keyalg", "RSA",
            "-alias", "t", "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1", "-validity", "1",
            "-keystore", store.path, "-storetype", "PKCS12", "-storepass", "secret",
        ).start().waitFor()
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret".toCharArray()) } }
        val tls = SSLContext.getInstance("TLS").apply {
            init(
                KeyManagerFactory.getInstance("SunX509").apply { init(keys, "secret".toCharArray()) }.keyManagers,
                TrustManagerFactory.getInstance("SunX509").apply { init(keys) }.trustManagers,
                null,
            )
        }
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/a.png") { ex ->
                ex.responseHeaders.add("Content-Type", "image/png")
                ex.sendResponseHeaders(200, 3)
                ex.responseBody.use { it.write(byteArrayOf(1, 2, 3)) }
            }
            start()
        }
        val before = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        try {
            val url = "https://127.0.0.1:${server.address.port}/a.png"
            assertEquals("data:image/png;base64,AQID", ask("""{"type":"fetchImage","id":"1","url":"$url"}""", "image").getString("data"))
            assertTrue(ask("""{"type":"fetchImage","id":"2","url":"${url.replace("https", "http")}"}""", "image").isNull("data"))
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(before)
            server.stop(0)
        }
    }

    @Test
    fun aFailedPageIsReloadedOnTheNextExpand() {
        widget.web.fail()
        widget.web.loadUrl("about:blank")
        widget.tap()
        assertEquals(BuildConfig.WIDGET_URL, shadowOf(widget.web).lastLoadedUrl)
        widget.post("""{"type":"collapse"}""")
        widget.web.loadUrl("about:blank")
        widget.tap()
        assertEquals("about:blank", shadowOf(widget.web).lastLoadedUrl)
    }
}
