/*
 * When a DisposableEffect returns this, disposing it destroys the wrapped WebView.
 */
package kr.torrenix.chatwidget

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult

class WebViewDisposer(private val web: WebView) : DisposableEffectResult {
  override fun dispose() { web.destroy() }
}
