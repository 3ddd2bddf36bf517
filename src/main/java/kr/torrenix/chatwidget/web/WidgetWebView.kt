package kr.torrenix.chatwidget.web

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import kr.torrenix.chatwidget.BuildConfig
import org.json.JSONObject

/**
 * 패널의 채팅 페이지(BuildConfig.WIDGET_URL)를 띄우는 WebView와 그 브리지.
 *
 * The page posts JSON text through `AndroidBridge.postMessage(text)`; each JSON object reaches
 * onMessage on the main thread, anything else is dropped. Native answers go to the page's
 * `window.onNativeMessage(msg)`.
 */
object WidgetWebView {

    /** [failed] is true while the page's main frame failed to load. */
    class Handle(val web: WebView) {
        var failed = false
    }

    fun create(ctx: Context, onMessage: (JSONObject) -> Unit): Handle {
        val handle = Handle(WebView(ctx))
        handle.web.apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true // localStorage
            addJavascriptInterface(object {
                // Runs on the WebView's JavaBridge thread, so the message is posted to the main thread.
                @JavascriptInterface
                fun postMessage(text: String) {
                    val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
                    post { onMessage(msg) }
                }
            }, "AndroidBridge")
            webViewClient = object : WebViewClient() {
                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    // Only a failed main frame counts; subresources are ignored.
                    if (request.isForMainFrame) handle.failed = true
                }
            }
            loadUrl(BuildConfig.WIDGET_URL)
        }
        return handle
    }

    /** Hands one message to the page. Call on the main thread. */
    fun send(web: WebView, msg: JSONObject) {
        web.evaluateJavascript("window.onNativeMessage && window.onNativeMessage($msg)", null)
    }

    /** Clears the failure and loads the page again. */
    fun reload(handle: Handle) {
        handle.failed = false
        handle.web.loadUrl(BuildConfig.WIDGET_URL)
    }
}
