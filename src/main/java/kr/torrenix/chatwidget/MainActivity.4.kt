package kr.torrenix.chatwidget

import android.content.Context
import android.content.Intent
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.toArgb
import kr.torrenix.chatwidget.data.Prefs

private const val HOME_HOST = "home.example"

// 온보딩 카드: 탭 위치를 고르면 상태와 Prefs에 함께 저장한다.
@Composable private fun ColumnScope.OnboardingContent(ctx: Context, state: MutableState<String>) {
  var side by state
  Text("탭을 어느 쪽에 둘까요?", style = Title)
  Text("나중에 위젯 설정에서 바꿀 수 있어요.", style = Body)
  SidePicker(side) {
    side = it
    Prefs.set(ctx, Prefs.SIDE, it)
  }
}

// 홈은 외부 콘텐츠 — 메인 프레임의 다른 호스트/스킴은 시스템 브라우저로 연다.
private fun homeWebView(
  ctx: Context,
  onProgress: (Int) -> Unit,
  onOffline: () -> Unit,
  onCanGoBack: (Boolean) -> Unit,
): WebView = WebView(ctx).apply {
  settings.javaScriptEnabled = true
  settings.domStorageEnabled = true // localStorage
  settings.setSupportMultipleWindows(false)
  setBackgroundColor(Ufo.Navy.toArgb())
  webViewClient = object : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
      val url = request.url
      // Only main-frame navigations can leave the app; iframes load in place.
      if (!request.isForMainFrame) return false
      // The host must match exactly, so subdomains also open externally.
      val shareable = (url.scheme == "https" || url.scheme == "http")
        && url.host == HOME_HOST
      if (!shareable) runCatching {
        // NEW_TASK lets the intent start from a context that may not be an Activity.
        view.context.startActivity(
          Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ) // 타 도메인/스킴은 시스템 브라우저
      }
      // Returning true cancels the in-app load even when no app could open the link, so the
      // current page stays.
      return !shareable
    }
    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
      // Failed subresources are ignored; only a failed main page counts as offline.
      if (request.isForMainFrame) onOffline()
    }
    override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
      // Refreshed on every history change so the back state stays current.
      onCanGoBack(view.canGoBack()) // 뒤로 가능 여부
    }
  }
  webChromeClient = object : WebChromeClient() {
    override fun onProgressChanged(view: WebView, newProgress: Int) = onProgress(newProgress)
  }
  loadUrl("https://$HOME_HOST/")
}
