@file:JvmName("MainActivityKt")

package kr.torrenix.chatwidget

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
import androidx.compose.runtime.mutableIntStateOf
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

// ─── 메인 화면: WebView + 상단 바 + 가이드 시트 ───────────────────
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HomeWeb(tick: Int, onShowGuide: (Int) -> Unit) {

    val ctx = LocalContext.current
    // tick이 바뀌면 권한 상태를 다시 확인한다.
    val canDraw = remember(tick) { canOverlay(ctx) }
    val running by OverlayService.running
    var showSheet by remember { mutableStateOf(false) }

    // 로딩/에러 상태 — 로딩 진행바 + 에러 시 네온 카드 + 재시도
    var progress by remember { mutableIntStateOf(0) }
    var finished by remember { mutableStateOf(false) } // true면 재시도 화면을 띄운다
    // 가이드 페이지가 열려 있는가 — 열려 있으면 시스템 뒤로가기가 WebView 뒤로가기를 따른다.
    var guideOpen by remember { mutableStateOf(false) }

    // Created once per composition and not keyed to tick, so the page and its history survive
    // recomposition. The callbacks only write the state above.
    val web = remember {
        homeWebView(ctx, { progress = it }, { finished = true }, { guideOpen = it })
    }
    // The Unit key makes this run once when HomeWeb leaves composition. The WebView is destroyed
    // there and must not be touched afterwards.
    DisposableEffect(Unit) { onDispose { web.destroy() } }

    // 가이드 페이지에서 뒤로가기 = WebView 뒤로. 그 밖에서는 핸들러 비활성 → 시스템 기본.
    BackHandler(enabled = guideOpen) { web.goBack() }

    Column(Modifier.fillMaxSize().background(Ufo.space)) {
        // canDraw is only re-checked when tick changes, so onStart sees the value from the last
        // tick.
        HomeBar(
            running = running,
            onStart = { startOverlay(canDraw, onShowGuide, ctx, running) },
            onShowGuide = { showSheet = true },
        )

        Box(Modifier.fillMaxWidth().weight(1f).navigationBarsPadding()) {
            // The factory hands over the remembered instance instead of building a new one. Later
            // children of this Box draw on top of it.
            AndroidView(factory = { web }, modifier = Modifier.fillMaxSize())

            // 사이버 진행바 — 로딩 중(진행률 1~99)에만 화면 위쪽에 네온 띠.
            if (progress in 1..99 && !finished) {
                // The width is a fraction of the row, so progress 40 fills 0.4 of it. Values 0 and
                // 100 hide the bar.
                Box(Modifier.fillMaxWidth(progress / 100f).height(3.dp)
                    .background(Ufo.green))
            }

            // 연결 끊김(실패) → 네온 카드 + 재시도.
            if (finished) {
                // The opaque background hides the failed page underneath.
                Box(Modifier.fillMaxSize().background(Ufo.navy)) {
                    StarField()
                    Column(Modifier.align(Alignment.Center).padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(18.dp)) {
                        Card(content = {
                            Text("OFFLINE", color = Ufo.cyan, fontFamily = Hand,
                                fontWeight = FontWeight.Bold, fontSize = 14.sp)
                            Text("교신이 끊겼네...\n전파가 닿는 곳으로 이동해 다시 시도해.",
                                color = Color.White, fontFamily = Hand, fontSize = 19.sp,
                                lineHeight = 27.sp)
                        })
                        // Clearing finished after reload removes this card and lets the progress
                        // bar show again.
                        BrutalButton(
                            "\ub2e4\uc2dc \uc2dc\ub3c4",
                            Ufo.green,
                            Modifier.fillMaxWidth(),
                            onClick = {
                                web.reload()
                                finished = false
                            },
                        )
                    }
                }
            }
        }
    }

    // 상단 바 → 하단에서 올라오는 가이드 시트.
    if (showSheet) {
        ModalBottomSheet(
            onDismissRequest = { showSheet = false },
            shape = RectangleShape,
            containerColor = Ufo.paper,
            dragHandle = {}
        ) { homeWebSheet(tick, canDraw, onShowGuide, onDismiss = { showSheet = false }) }
    }
}
