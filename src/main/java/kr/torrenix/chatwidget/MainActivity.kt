/*
 * Runs the app's single Compose screen, which shows either a five-step onboarding flow or a home
 * screen wrapping a WebView, depending on the ONBOARDED flag from Prefs. MainActivity bumps a
 * counter on each resume and App passes it down as tick. Composables key their remember blocks on
 * tick, so permissions and the saved tab side are read again after the user returns from a
 * settings screen. From home, the widget toggle or the guide button calls onShowGuide with a step
 * index, which sends App back into onboarding at that step.
 */
@file:JvmName("MainActivityKt")

package kr.torrenix.chatwidget

import android.graphics.Color as AndroidColor
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableIntStateOf
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kr.torrenix.chatwidget.overlay.OverlayService
import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.text.TextStyle
import androidx.core.content.ContextCompat
import kr.torrenix.chatwidget.data.Prefs
import android.app.Activity
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.core.view.WindowCompat
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.toArgb
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import kotlin.random.Random

class MainActivity : ComponentActivity() {

  /**
   * This is Compose state, so every change to it recomposes the content that reads it. It starts
   * at 0, and the first onResume after onCreate sets it to 1.
   */
  private val resumeTick = mutableIntStateOf(0)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // 상태 표시줄은 밝은 스타일, 내비게이션 바는 어두운 스타일로 둘 다 투명하게 둔다.
    val barIcons = SystemBarStyle.light(AndroidColor.TRANSPARENT, AndroidColor.TRANSPARENT)
    // Content is drawn behind both bars, so each screen adds statusBarsPadding and
    // navigationBarsPadding itself. StatusBarIcons later changes the status bar icon appearance
    // while the app runs.
    enableEdgeToEdge(statusBarStyle = barIcons, navigationBarStyle = SystemBarStyle.dark(AndroidColor.TRANSPARENT))
    // intValue is read inside the content lambda, so each resume recomposes App with the new tick.
    setContent { App(resumeTick.intValue) }
  }

  /**
   * This also runs after the overlay or battery settings screens opened from here are closed, and
   * that is what makes the permission checks run again.
   */
  override fun onResume() {
    super.onResume()
    resumeTick.intValue += 1 // 화면에 돌아올 때마다 App에 새 값을 넘긴다
  }
}

// ─── 메인 화면: WebView + 상단 바 + 가이드 시트 ───────────────────
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HomeWeb(tick: Int, onShowGuide: (Int) -> Unit) {

    val ctx = LocalContext.current
    // tick이 바뀌면 권한 상태를 다시 확인한다.
    val canDraw = remember(tick) { canOverlay(ctx) }
    // Read through a delegate, so the home bar toggle recomposes whenever OverlayService.running
    // changes.
    val running by OverlayService.running
    // When true, the settings bottom sheet at the end of this function is shown.
    var showSheet by remember { mutableStateOf(false) }

    // 로딩/에러 상태 — 로딩 진행바 + 에러 시 네온 카드 + 재시도
    var progress by remember { mutableIntStateOf(0) }
    var offline by remember { mutableStateOf(false) } // true면 재시도 화면을 띄운다
    // 가이드 페이지가 열려 있는가 — 열려 있으면 시스템 뒤로가기가 WebView 뒤로가기를 따른다.
    var guideOpen by remember { mutableStateOf(false) }

    // Not keyed on tick, so a resume does not rebuild the WebView or reload the page. The three
    // callbacks write into the states remembered above.
    val web = remember {
        homeWebView(ctx, { progress = it }, { offline = true }, { guideOpen = it })
    }
    // Destroys the WebView when HomeWeb leaves the composition, for example when App switches back
    // to onboarding.
    DisposableEffect(Unit) { onDispose { web.destroy() } }

    // 가이드 페이지에서 뒤로가기 = WebView 뒤로. 그 밖에서는 핸들러 비활성 → 시스템 기본.
    BackHandler(enabled = guideOpen) { web.goBack() }

    // The home bar sits on top, and the web area takes the rest of the height.
    Column(Modifier.fillMaxSize().background(Ufo.space)) {
        // The toggle uses the canDraw value captured at the last tick and the current running
        // flag.
        HomeBar(
            widgetOn = running,
            onWidgetClick = { toggleOverlay(canDraw, onShowGuide, ctx, running) },
            onSettingsClick = { showSheet = true },
        )

        // weight(1f) gives the web area the height left under the bar, and navigationBarsPadding
        // keeps it above the navigation bar.
        Box(Modifier.fillMaxWidth().weight(1f).navigationBarsPadding()) {
            // The factory returns the remembered instance instead of creating a new one, so the
            // same WebView is kept across recompositions.
            AndroidView(factory = { web }, modifier = Modifier.fillMaxSize())

            // 사이버 진행바 — 로딩 중(진행률 1~99)에만 화면 위쪽에 네온 띠.
            if (progress in 1..99 && !offline) {
                // The width fraction is progress/100. For example, 40 fills 0.4 of the width. At 0
                // or 100 the bar is not drawn at all.
                Box(Modifier.fillMaxWidth(progress / 100f).height(3.dp)
                    .background(Ufo.green))
            }

            // 연결 끊김(실패) → 네온 카드 + 재시도.
            if (offline) {
                // Covers the whole WebView. offline is set only by main-frame load errors and is
                // cleared only by the retry button below.
                Box(Modifier.fillMaxSize().background(Ufo.navy)) {
                    StarField()
                    Column(Modifier.align(Alignment.Center).padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(18.dp)) {
                        // The OFFLINE card uses the space background and the Hand font.
                        Card(bg = Ufo.space, content = {
                            Text("OFFLINE", color = Ufo.sky, fontFamily = Hand,
                                fontWeight = FontWeight.Bold, fontSize = 14.sp)
                            Text("교신이 끊겼네...\n전파가 닿는 곳으로 이동해 다시 시도해.",
                                color = Color.White, fontFamily = Hand, fontSize = 19.sp,
                                lineHeight = 27.sp)
                        })
                        // Clearing offline after reload removes this card and lets the progress
                        // bar show again.
                        BrutalButton(
                            "\ub2e4\uc2dc \uc2dc\ub3c4",
                            Ufo.green,
                            Modifier.fillMaxWidth(),
                            onClick = {
                                web.reload()
                                offline = false
                            },
                        )
                    }
                }
            }
        }
    }

    // 상단 바 → 하단에서 올라오는 가이드 시트.
    if (showSheet) {
        // Dismissing the sheet only clears showSheet. SettingsSheet gets tick so it re-reads the
        // saved side. If SettingsSheet's guide button is used, App switches to onboarding, and
        // this sheet goes away along with HomeWeb.
        ModalBottomSheet(
            onDismissRequest = { showSheet = false },
            shape = RectangleShape,
            containerColor = Ufo.paper,
            dragHandle = {}
        ) { SettingsSheet(tick, canDraw, onShowGuide) }
    }
}

// 앱 전체에서 사용하는 글자 스타일
internal val Title = TextStyle(color = Ufo.ink, fontSize = 26.sp, fontFamily = Ufo.display, lineHeight = 32.sp)
/**
 * The default paragraph style. Callers copy it to change the colour, size or weight.
 */
internal val Body = TextStyle(color = Ufo.ink, fontSize = 15.sp, fontWeight = FontWeight.Medium, lineHeight = 23.sp)
/**
 * A small monospaced style, used for the hero signal line, the toggle labels, the step counter and
 * the back link.
 */
private val Signal = TextStyle(color = Ufo.green, fontSize = 11.sp, fontFamily = Ufo.mono, letterSpacing = 0.5.sp)
// 오프라인 카드의 손글씨 글꼴
private val Hand = FontFamily(Font(R.font.hand))

/**
 * The page loaded at start. Its host decides which main-frame navigations stay inside the WebView.
 */
private const val HOME_URL = "https://home.example/"
// 홈 웹사이트의 host 이름
private val HOME_HOST = Uri.parse(HOME_URL).host
// 다른 앱 위에 그리기(SYSTEM_ALERT_WINDOW) 권한이 있는지
private fun canOverlay(ctx: Context): Boolean = Settings.canDrawOverlays(ctx)
// Android 13 미만은 알림 권한이 따로 필요 없다
private fun canNotify(ctx: Context): Boolean =
    Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(
        ctx, Manifest.permission.POST_NOTIFICATIONS
    ) == PackageManager.PERMISSION_GRANTED

/**
 * The package: URI opens the settings page for this app only. There is no try/catch here, unlike
 * openBatterySettings.
 */
private fun openOverlaySettings(ctx: Context) {
    // 이 앱의 오버레이 권한 설정 화면을 연다
    ctx.startActivity(Intent(
        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:${ctx.packageName}")
    ))
}
// 홈 바의 위젯 토글: 켜져 있으면 끄고, 권한이 있으면 켜고, 없으면 권한 안내(1단계)로 보낸다
private fun toggleOverlay(canDraw: Boolean, onShowGuide: (Int) -> Unit, ctx: Context, running: Boolean) {
    // The order of these checks matters. A running widget is always stopped first, even if
    // permission has since been revoked. canDraw is only consulted when the widget is off.
    when {
        running -> OverlayService.stop(ctx)
        canDraw -> OverlayService.start(ctx)
        else -> onShowGuide(1)
    }
}
private fun openBatterySettings(ctx: Context) {
    // 배터리 최적화 예외 설정 화면 — 열 수 없는 기기에서는 무시
    try {
        // startActivity throws when no activity handles the intent. The catch swallows that
        // exception and any other.
        ctx.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
    } catch (_: Throwable) {
    }
}

/**
 * This is composable because it reads the context from LocalContext.
 */
@Composable
private fun appName(): String = LocalContext.current.getString(R.string.app_name)

@Composable
internal fun App(tick: Int) {
    val ctx = LocalContext.current
    // 첫 설정을 마쳤는지 여부
    var onboarded by remember { mutableStateOf(Prefs.get(ctx, Prefs.ONBOARDED, false)) }
    // HomeWeb 에서 넘겨받아 Onboarding 에 전달하는 값
    var guideStep by remember { mutableIntStateOf(0) }

    // During onboarding the green TopBar sits behind the status bar, so true here requests dark
    // icons. The home bar is dark, so false requests light icons.
    StatusBarIcons(!onboarded)
    // The early return keeps the onboarding tree out of the composition while home is shown.
    if (onboarded) {
        // Example: tapping the widget toggle without overlay permission calls this with 1, so
        // onboarding opens at the overlay-permission step. The guide button passes 0. Only the
        // in-memory flag is cleared here; the stored ONBOARDED value is left as it is.
        HomeWeb(tick) {
            guideStep = it
            // 설정 화면으로 돌아간다
            onboarded = false
        }
        return
    }

    // The navy background with stars fills the whole screen behind the scrolling onboarding steps.
    Box(Modifier.fillMaxSize().background(Ufo.navy)) {
        // 내용 아래에 깔리는 별 배경
        StarField()
        Column(Modifier.fillMaxSize()) {
            TopBar()
            // weight(1f) gives the scrolling column the height below TopBar, and the padding keeps
            // the last button clear of the navigation bar.
            Column(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding()
                    .padding(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // guideStep is only read as Onboarding's starting step. That works because
                // Onboarding is composed fresh each time App leaves home.
                Onboarding(tick, guideStep) {
                    // 설정 완료를 저장하고 홈 화면으로 넘어간다
                    Prefs.set(ctx, Prefs.ONBOARDED, true)
                    // Flipping the in-memory flag switches this composition to HomeWeb at once,
                    // without a restart.
                    onboarded = true
                }
            }
        }
    }
}

/**
 * Sets whether the system status bar uses the light appearance (dark icons)
 * for the window hosting this composition.
 */
@Composable
private fun StatusBarIcons(dark: Boolean) {
    // The window is found through this view's context.
    val view = LocalView.current

    // Runs after every successful composition, so the appearance follows the latest value of dark.
    // If the context is not an Activity, the as? cast yields null and nothing is set.
    SideEffect {
        (view.context as? Activity)?.window?.let { w ->

            WindowCompat
                .getInsetsController(w, view)
                .isAppearanceLightStatusBars = dark

        }
    }

}

/**
 * Green top bar: alien icon + "친절한 왹져씨" title, with a 3dp bottom border.
 */

@Composable
private fun TopBar() {

    // The row is laid out as the icon, a 10 dp gap and the title, all vertically centred on the
    // green background.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Ufo.green)
            // 3dp bottom border.
            .drawBehind {
                // drawBehind comes before the paddings, so the strip spans the bar's full measured
                // size. Example: a bar 80 px tall at density 2 gives b = 6 px, so the strip is
                // drawn from y = 74 to 80.
                val b = 3.dp.toPx()

                drawRect(
                    Ufo.ink,
                    topLeft = Offset(0f, size.height - b),
                    size = Size(size.width, b)
                )

            }
            .statusBarsPadding()
            .padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 13.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {

        Image(
            painter = painterResource(R.drawable.art_alien),
            contentDescription = null,
            modifier = Modifier.size(32.dp)
        )

        // The fixed gap between the alien icon and the title.
        Spacer(Modifier.width(10.dp))


        // The title uses Title shrunk to 22 sp so it fits on the bar.
        Text(
            "친절한 왹져씨",
            style = Title.copy(fontSize = 22.sp)
        )

    }
}

// 온보딩 카드: 탭 위치를 고르면 상태와 Prefs에 함께 저장하고, 켜져 있는 위젯도 옮긴다.
@Composable private fun ColumnScope.OnboardingContent(ctx: Context, state: MutableState<String>) {
  // side is delegated to the caller's MutableState, so assigning it updates Onboarding's own side
  // state.
  var side by state
  Text("탭을 어느 쪽에 둘까요?", style = Title)
  Text("나중에 위젯 설정에서 바꿀 수 있어요.", style = Body)
  // The picked side goes to the UI state first, so the selection shows at once, then to Prefs,
  // then to OverlayService.sideCache.
  SidePicker(side) {
    side = it
    Prefs.set(ctx, Prefs.SIDE, it)
    OverlayService.sideCache = it
  }
}

// 홈은 외부 콘텐츠 — 메인 프레임의 다른 호스트/스킴은 시스템 브라우저로 연다.
private fun homeWebView(
  ctx: Context,
  onProgress: (Int) -> Unit,
  onOffline: () -> Unit,
  onCanGoBack: (Boolean) -> Unit,
): WebView = WebView(ctx).apply {
  // Loads the home page in a WebView and reports progress, main-frame failures and back-history
  // changes through the three callbacks.
  settings.javaScriptEnabled = true
  settings.domStorageEnabled = true // localStorage
  // With multiple windows off, links that ask for a new window load in this same WebView.
  settings.setSupportMultipleWindows(false)
  // The WebView shows navy until the page paints its own background.
  setBackgroundColor(Ufo.navy.toArgb())
  webViewClient = object : WebViewClient() {
    // Returning true cancels the load in the WebView, and returning false lets it proceed.
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
      val url = request.url
      // Subframe navigations, such as iframes, always load normally.
      if (!request.isForMainFrame) return false
      // The host is compared exactly. Example: an https link to the same host stays in the app,
      // while a link to a subdomain of it, another host, or a non-http scheme is handed to another
      // app.
      val staysInApp = (url.scheme == "https" || url.scheme == "http")
        && url.host == HOME_HOST
      // FLAG_ACTIVITY_NEW_TASK is added because view.context is not guaranteed to be an Activity.
      // runCatching ignores the case where no app can handle the link.
      if (!staysInApp) runCatching {
        view.context.startActivity(
          Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ) // 타 도메인/스킴은 시스템 브라우저
      }
      // Handed-off links return true, so the WebView stays on its current page.
      return !staysInApp
    }
    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
      // Failed subresources, such as an image or a script, leave the page in place. Only
      // main-frame failures switch to the offline card.
      if (request.isForMainFrame) onOffline()
    }
    override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
      // HomeWeb stores this as guideOpen, so the back handler is active whenever the WebView has
      // any page to go back to.
      onCanGoBack(view.canGoBack()) // 뒤로 가능 여부
    }
  }
  webChromeClient = object : WebChromeClient() {
    // newProgress runs from 0 to 100 and drives the bar in HomeWeb.
    override fun onProgressChanged(view: WebView, newProgress: Int) = onProgress(newProgress)
  }
  // Loading starts as soon as the WebView is built, which happens on HomeWeb's first composition.
  loadUrl(HOME_URL)
}

@Composable
private fun WidgetToggle(on: Boolean, onToggle: () -> Unit) {
    val offText = "꺼짐"
    val onText = "켜짐"
    val turnOnLabel = "위젯 켜기"
    val turnOffLabel = "위젯 끄기"
    // When on, the switch is filled green. When off, it is transparent with a white border.
    val bg = if (on) Ufo.green else Color.Transparent
    // Role.Switch with stateDescription lets accessibility services read the switch as on or off.
    // onClickLabel names the action the tap will perform.
    Row(
        Modifier
            .height(30.dp)
            .width(70.dp)
            .background(bg)
            .border(2.dp, if (on) Ufo.green else Color.White)
            .clickable(
                onClickLabel = if (on) turnOffLabel else turnOnLabel,
                role = Role.Switch,
                onClick = onToggle,
            )
            .semantics { stateDescription = if (on) onText else offText }
            .padding(4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // 움직이는 노브(네모)
        if (!on) Box(Modifier.size(20.dp).background(Color.White))
        // The knob Box is placed before the text when off and after it when on, so the knob jumps
        // from the left end to the right end of the switch.
        Text(
            text = if (on) "ON" else "OFF",
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.Center,
            style = Signal.copy(color = if (on) Ufo.ink else Color.White, fontSize = 12.sp),
        )
        if (on) Box(Modifier.size(20.dp).background(Ufo.ink))
    }
}

@Composable
private fun SettingsSheet(tick: Int, overlayOk: Boolean, onShowGuide: (Int) -> Unit) {
    val context = LocalContext.current
    // tick이 바뀌면 저장된 탭 위치를 다시 읽는다
    val side = remember(tick) { mutableStateOf(Prefs.get(context, Prefs.SIDE, Prefs.RIGHT)) }
    Column(
        Modifier.fillMaxWidth().navigationBarsPadding().padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("설정", style = Title)

        // overlayOk is HomeWeb's canDraw, so this card only appears while overlay permission is
        // missing at the last check.
        if (!overlayOk) {
            Card(bg = Ufo.pink) {
                Text(stringResource(R.string.perm_guide_desc),
                    color = Ufo.paper, fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.SemiBold, fontSize = 13.sp, lineHeight = 18.sp)
            }
            BrutalButton(
                text = "설정 열기", color = Ufo.yellow,
                modifier = Modifier.fillMaxWidth(),
                onClick = { openOverlaySettings(context) },
            )
        }

        Card {
            Text("탭 위치", style = Title.copy(fontSize = 22.sp))
            // The same three writes as in OnboardingContent: the UI state, Prefs, and the service
            // cache.
            SidePicker(side.value) { v -> side.value = v; Prefs.set(context, Prefs.SIDE, v); OverlayService.sideCache = v }
        }
        // Passing 0 restarts onboarding from its first step.
        BrutalButton(
            text = "권한 안내 다시 보기",
            color = Ufo.purple, textColor = Color.White,
            arrow = true, modifier = Modifier.fillMaxWidth(),
            onClick = { onShowGuide(0) },
        )
    }
}

// —— Style —— UFO: 초록 광선 + 검은 테두리 + 노란 포인트
private fun Modifier.brutal(bg: Color, shadow: Dp = 6.dp): Modifier = this
    .padding(end = shadow, bottom = shadow)
    .drawBehind {
        // 그림자
        val s = shadow.toPx()
        // The padding above has already shrunk the drawing area by the shadow size, so this rect,
        // offset by s, fills exactly the reserved strip on the right and bottom. The background
        // and border are then drawn over it. Example: with the default 6 dp, the shadow shows 6 dp
        // to the right of and below the face.
        drawRect(Ufo.ink, topLeft = Offset(s, s), size = size)
    }
    .background(bg)
    .border(3.dp, Ufo.ink)

@Composable
private fun Hero(signal: String, title: String, tag: String, dim: Boolean = false) {
    Column(
        Modifier.fillMaxWidth().brutal(Ufo.space).padding(horizontal = 20.dp, vertical = 22.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A 130 dp strip with its own star field behind the UFO art.
        Box(Modifier.fillMaxWidth().height(130.dp)) {
            // A fixed seed gives the hero the same 26 stars on every composition.
            StarField(26, 3)
            Image(
                painter = painterResource(R.drawable.art_ufo),
                contentDescription = null,
                modifier = Modifier.align(Alignment.Center).size(168.dp, 126.dp),
                alpha = if (dim) 0.55f else 1f,
            )
        }
        Text(signal, style = Signal.copy(color = if (dim) Ufo.sky else Ufo.green))
        // dim swaps the green title for white and fades the UFO art to 0.55 alpha.
        Text(title, style = Title.copy(color = if (dim) Color.White else Ufo.green, fontSize = 34.sp, lineHeight = 40.sp))
        Tag(tag, bg = Ufo.yellow)
    }
}

/**
 * Every card gets the brutal 6 dp shadow and border, 20 dp of inner padding and 12 dp between
 * children. The default background is Ufo.card.
 */
@Composable
private fun Card(bg: Color = Ufo.card, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().brutal(bg).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

/**
 * A label on a solid colour block, with the text drawn in the ink colour.
 */
@Composable
private fun Tag(text: String, bg: Color) {
    Text(
        text,
        style = Body.copy(fontSize = 14.sp, fontWeight = FontWeight.Bold),
        modifier = Modifier.background(bg).padding(horizontal = 10.dp, vertical = 5.dp),
    )
}

/* -- onboarding ---------------------------------------------------- */

@Composable
private fun Onboarding(tick: Int, startStep: Int, onDone: () -> Unit) {
    val ctx = LocalContext.current
    // Not keyed on startStep, so this only takes startStep's value when Onboarding first enters
    // the composition.
    val step = remember { mutableIntStateOf(startStep) }
    // Starts from the saved side, defaulting to "right". The last step's picker stores the pick and
    // moves a running widget.
    val side = remember { mutableStateOf(Prefs.get(ctx, Prefs.SIDE, Prefs.RIGHT)) }
    // Permissions are re-checked whenever tick changes.
    val overlay = remember(tick) { canOverlay(ctx) }
    // Kept as a MutableState so the permission result can update it right away, without waiting
    // for the next resume to change tick.
    val notify = remember(tick) { mutableStateOf(canNotify(ctx)) }
    val notifyPerm = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { notify.value = it }
    val appName = appName()

    // The five dots match steps 0 to 4: intro, overlay permission, notifications, battery and side
    // choice. The else branch also covers any index above 4.
    StepDots(step.intValue, 5)

    when (step.intValue) {
        0 -> {
            Hero("// SIGNAL RECEIVED · CHAT WIDGET", appName, "캐챗 위에 띄우는 작은 창")
            Card {
                Text("이렇게 동작합니다", style = Title)
                Text("① 다른 앱 위에 플로팅으로 페르소나를 띄웁니다.", style = Body)
                Text("② 탭하면 페르소나에게 AI 답변을 받습니다.", style = Body)
                Text("③ 언제든 말풍선 옆 X를 누르면 숨겨집니다. 다시 켜려면 이 앱에서 옵니다.", style = Body)
            }
            BrutalButton("시작", color = Ufo.green, modifier = Modifier.fillMaxWidth()) { step.intValue = 1 }
        }
        1 -> {
            Card {
                Text("다른 앱 위에 표시", style = Title)
                Text(
                    "위젯을 캐챗 앱 위에 띄우려면 이 권한이 꼭 필요합니다. " +
                        "설정 화면에서 '$appName'을 찾아 허용한 뒤 돌아오세요.",
                    style = Body,
                )
                // overlay comes from the last tick, so Done appears after the user returns from
                // the settings screen.
                if (overlay) Done()
            }
            if (overlay) {
                BrutalButton("다음", color = Ufo.green, modifier = Modifier.fillMaxWidth()) { step.intValue = 2 }
            } else {
                BrutalButton("설정 열기", color = Ufo.yellow, modifier = Modifier.fillMaxWidth()) { openOverlaySettings(ctx) }
            }
        }
        2 -> {
            Card {
                Text("알림", style = Title)
                Text(
                    "위젯이 켜져 있는 동안 알림이 하나 떠 있습니다. 거기서 위젯을 숨기거나 끌 수 있어요.",
                    style = Body,
                )
                if (notify.value) Done()
            }
            // Below API 33 canNotify already returns true, so this step shows Done there and never
            // offers a request.
            if (!notify.value && Build.VERSION.SDK_INT >= 33) {
                BrutalButton("알림 허용", color = Ufo.yellow, modifier = Modifier.fillMaxWidth()) {
                    notifyPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
            // Moving on is never blocked by this step. Only the label and colour change, from a
            // skip to a next button.
            BrutalButton(
                text = if (notify.value) "다음" else "건너뛰기",
                color = if (notify.value) Ufo.green else Ufo.card,
                modifier = Modifier.fillMaxWidth(),
            ) { step.intValue = 3 }
        }
        3 -> {
            Card {
                Text("배터리 최적화", style = Title)
                Tag("선택", Ufo.sky)
                Text(
                    "삼성·샤오미 같은 일부 기기는 오래 켜 둔 위젯을 꺼 버릴 때가 있습니다. " +
                        "위젯이 자꾸 사라지면 목록에서 '$appName'을 찾아 '최적화하지 않음'으로 바꿔 주세요.",
                    style = Body,
                )
            }
            BrutalButton("배터리 설정 열기", color = Ufo.card, modifier = Modifier.fillMaxWidth()) { openBatterySettings(ctx) }
            BrutalButton("다음", color = Ufo.green, modifier = Modifier.fillMaxWidth()) { step.intValue = 4 }
        }
        else -> {
            Card {
                OnboardingContent(ctx, side)
                Text("가장자리에 숨는 위치와 색을 골랐습니다.", style = Body)
            }
            // Disabled without overlay permission. When enabled, it starts the service before
            // onDone stores the ONBOARDED flag.
            BrutalButton(
                "위젯 시작",
                color = if (overlay) Ufo.green else Ufo.paper,
                modifier = Modifier.fillMaxWidth(),
                enabled = overlay,
            ) {
                OverlayService.start(ctx)
                onDone()
            }
            // Sends the user back to step 1 to grant the missing permission.
            if (!overlay) {
                BrutalButton(
                    "'다른 앱 위에 표시' 권한이 필요해요",
                    color = Ufo.pink,
                    modifier = Modifier.fillMaxWidth(),
                ) { step.intValue = 1 }
            }
        }
    }

    // Hidden on step 0, so step never goes below 0. Example: on step 4, a tap shows step 3.
    if (step.intValue > 0) {
        Text(
            "◀ 이전",
            style = Signal.copy(color = Color.White, fontSize = 13.sp),
            modifier = Modifier
                .clickable(role = Role.Button) { step.intValue -= 1 }
                .padding(vertical = 6.dp),
        )
    }
}

@Composable
private fun HomeBar(
    widgetOn: Boolean,
    onWidgetClick: () -> Unit,
    onSettingsClick: () -> Unit,
) {
    // Top bar: alien + title at the left, the widget toggle and settings gear at the right.
    Row(
        Modifier
            .fillMaxWidth()
            .background(Ufo.space)
            .statusBarsPadding()
            .padding(start = 14.dp, top = 8.dp, end = 6.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painterResource(R.drawable.art_alien),
            contentDescription = null,
            modifier = Modifier.size(28.dp),
        )
        Spacer(Modifier.width(8.dp))
        // The title takes weight(1f, fill = false) inside a weighted row, so a long title is cut
        // with an ellipsis instead of pushing the toggle and gear off the screen.
        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "친절한 왹져씨", style = Title.copy(color = Color.White, fontSize = 18.sp),
                modifier = Modifier.weight(1f, fill = false),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // A fixed label placed just left of the toggle.
        Text("위젯", style = Body.copy(color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold))
        Spacer(Modifier.width(6.dp))
        WidgetToggle(widgetOn, onWidgetClick)

        // Settings gear button.
        Box(
            Modifier
                .size(44.dp)
                .clickable(
                    role = Role.Button,
                    onClickLabel = "설정",
                    onClick = onSettingsClick,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The gear is 24 dp, inside a 44 dp clickable box that gives it a larger touch area.
            Image(
                painterResource(R.drawable.ic_gear), contentDescription = "설정",
                modifier = Modifier.size(24.dp),
            )
        }
    }
}

/**
 * A green tag shown inside a step's card once that permission is granted.
 */
@Composable
private fun Done() = Tag("✓ 허용됐어요", Ufo.green)

@Composable
private fun BrutalButton(text: String, color: Color, modifier: Modifier = Modifier,
                         enabled: Boolean = true, textColor: Color = Ufo.ink,
                         arrow: Boolean = false, onClick: () -> Unit) {
    // A private interaction source lets the button track its own pressed state. indication is
    // null, so this offset is the only press feedback.
    val interactions = remember { MutableInteractionSource() }
    val pressed by interactions.collectIsPressedAsState()
    // Pressing pushes the button into its shadow
    val off = if (pressed && enabled) 4.dp else 0.dp
    Row(modifier.offset(off, off)
        .brutal(if (enabled) color else Ufo.paper, if (pressed && enabled) 2.dp else 6.dp)
        .clickable(interactionSource = interactions, indication = null, enabled = enabled,
            role = Role.Button, onClick = onClick)
        .padding(horizontal = 18.dp, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Disabled buttons use the paper background and a fixed text colour instead of textColor.
        Text(text, Modifier.weight(1f),
            textAlign = if (arrow) TextAlign.Start else TextAlign.Center,
            style = Body.copy(if (enabled) textColor else Color(0xFF8A8778),
                fontSize = 16.sp, fontWeight = FontWeight.ExtraBold))
        // The arrow keeps textColor even when the button is disabled.
        if (arrow) Text("↗", style = Body.copy(textColor, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold))
    }
}

@Composable
private fun StepDots(step: Int, total: Int) {
    // The whole indicator sits inside a 2 dp white border.
    Row(
        Modifier.border(2.dp, Color.White)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The current dot is 26 dp wide and filled green, and the others are 12 dp white outlines.
        repeat(total) { i ->
            Box(
                Modifier.size(if (i == step) 26.dp else 12.dp, 12.dp)
                    .then(if (i == step) Modifier.background(Ufo.green)
                          else Modifier.border(2.dp, Color.White))
            )
        }
        Spacer(Modifier.width(6.dp))
        // The count is one-based. Example: step 2 of 5 reads "3 / 5".
        Text("${step + 1} / $total", style = Signal.copy(color = Color.White, fontSize = 12.sp))
    }
}

/**
 * Assigns the index to the given int state. setStep and setProgress below do the same for their
 * own states.
 */
private fun setGuideStep(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setStep(state: MutableIntState, i: Int) {
    state.intValue = i
}

/**
 * Writes the side string into the given state. setSettingsSide does the same.
 */
private fun setOnboardingSide(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setProgress(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setSettingsSide(state: MutableState<String>, s: String) {
    state.value = s
}

@Composable
private fun SidePicker(side: String, onPick: (String) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each option takes half the width. A saved value equal to neither constant leaves both
        // options unselected.
        SideOption("왼쪽", side == Prefs.LEFT, Modifier.weight(1f), onClick = { onPick(Prefs.LEFT) })
        SideOption("오른쪽", side == Prefs.RIGHT, Modifier.weight(1f), onClick = { onPick(Prefs.RIGHT) })
    }
}

@Composable
private fun SideOption(text: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // Both branches reserve 4 dp on the right and bottom, so the option does not change size when
    // the selection changes.
    Box(
        modifier = modifier
            .then(
                if (selected) {
                    // The selected option is solid ink with no drawn shadow, filling its full
                    // face.
                    Modifier
                        .padding(end = 4.dp, bottom = 4.dp)
                        .background(Ufo.ink)
                        .border(3.dp, Ufo.ink)
                } else {
                    // The unselected option is white with a 4 dp brutal shadow.
                    Modifier.brutal(bg = Color.White, shadow = 4.dp)
                },
            )
            .clickable(
                role = Role.RadioButton,
                onClick = onClick,
            )
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            style = Body.copy(
                color = if (selected) Color.White else Ufo.ink,
                fontWeight = FontWeight.ExtraBold,
            ),
        )
    }
}

@Composable
private fun StarField(count: Int = 70, seed: Int = 7) {
    // Random(seed) gives the same sequence each time, so the same count and seed always produce
    // the same sky. The list is rebuilt only when count or seed changes.
    val stars = remember(count, seed) {
        val rnd = Random(seed)
        List(count) {
            // The colour is drawn first so the random sequence stays stable for a given seed.
            val color = when (rnd.nextInt(14)) {
                0 -> Ufo.yellow
                1 -> Ufo.sky
                2 -> Ufo.green
                else -> Color.White
            }
            // The position is stored as fractions from 0 to 1, and the radius runs from 0.6 to 2.0
            // dp.
            Triple(
                Offset(rnd.nextFloat(), rnd.nextFloat()),
                0.6f + rnd.nextFloat() * 1.4f,
                color,
            )
        }
    }
    // The fractions are scaled by the canvas size at draw time, so stars keep their relative
    // places when the size changes.
    Canvas(Modifier.fillMaxSize()) {
        // Inside this lambda, size is the star radius. The canvas size is reached through
        // this.size.
        stars.forEach { (pt, size, color) ->
            drawCircle(
                color = color,
                radius = size.dp.toPx(),
                center = Offset(pt.x * this.size.width, pt.y * this.size.height),
                alpha = if (color == Color.White) 0.8f else 1f,
            )
        }
    }
}

/**
 * Returns the current value of the given state.
 */
private fun isPressed(state: State<Boolean>): Boolean {
    return state.value
}
