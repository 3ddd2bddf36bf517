package kr.torrenix.chatwidget

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kr.torrenix.chatwidget.data.Prefs
import kr.torrenix.chatwidget.overlay.OverlayService

private val Title = TextStyle(
    fontFamily = FontFamily.Monospace,
    fontSize = 20.sp,
    fontWeight = FontWeight.Black,
    color = Color.White,
)

private val Body = TextStyle(
    fontFamily = FontFamily.Monospace,
    fontSize = 13.sp,
    color = Color.White.copy(alpha = 0.82f),
)

private val Signal = TextStyle(
    fontFamily = FontFamily.Monospace,
    fontSize = 12.sp,
    letterSpacing = 1.sp,
    color = Ufo.green,
)

/* -- onboarding ---------------------------------------------------- */

@Composable
private fun Onboarding(tick: Int, startStep: Int, onDone: () -> Unit) {
    val ctx = LocalContext.current
    // The key-less remember means startStep only seeds the first step. Later changes to startStep
    // are ignored while this stays in composition.
    val step = remember { mutableIntStateOf(startStep) }
    // Starts from the saved side, defaulting to "right". The picker only changes this local state.
    val side = remember { mutableStateOf(Prefs.get(ctx, Prefs.SIDE, "right")) }
    // Permissions are re-checked whenever tick changes.
    val overlay = remember(tick) { canOverlay(ctx) }
    // Unlike overlay, this is mutable state so the permission result can update it at once. A new
    // tick replaces it with a fresh canNotify reading.
    val notify = remember(tick) { mutableStateOf(canNotify(ctx)) }
    val notifyPerm = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { notify.value = it }
    val appName = appName()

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
                if (overlay) Done()
            }
            // overlay is only re-read when tick changes, so returning from settings shows "다음"
            // only after tick moves.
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
            // POST_NOTIFICATIONS is only a runtime permission from API 33. Below that there is
            // nothing to request, and the skip/next button below always lets the user move on.
            if (!notify.value && Build.VERSION.SDK_INT >= 33) {
                BrutalButton("알림 허용", color = Ufo.yellow, modifier = Modifier.fillMaxWidth()) {
                    notifyPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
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
                SidePicker(side.value) { side.value = it }
                Text("가장자리에 숨는 위치와 색을 골랐습니다.", style = Body)
            }
            // Disabled without the overlay permission, so OverlayService.start is never reached
            // without it. The pink button sends the user back to step 1.
            BrutalButton(
                "위젯 시작",
                color = if (overlay) Ufo.green else Ufo.paper,
                modifier = Modifier.fillMaxWidth(),
                enabled = overlay,
            ) {
                OverlayService.start(ctx)
                onDone()
            }
            if (!overlay) {
                BrutalButton(
                    "'다른 앱 위에 표시' 권한이 필요해요",
                    color = Ufo.pink,
                    modifier = Modifier.fillMaxWidth(),
                ) { step.intValue = 1 }
            }
        }
    }

    // Hidden on step 0, so going back never takes step below zero.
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
