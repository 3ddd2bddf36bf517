package kr.torrenix.chatwidget

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kr.torrenix.chatwidget.data.Prefs

private val Title = TextStyle(
    fontFamily = FontFamily.Monospace,
    fontSize = 26.sp,
    fontWeight = FontWeight.Black,
    letterSpacing = 2.sp,
    color = Ufo.Ink,
)
private val Signal = TextStyle(
    fontFamily = FontFamily.Monospace,
    fontSize = 12.sp,
    fontWeight = FontWeight.SemiBold,
    letterSpacing = 2.sp,
)

@Composable
private fun WidgetToggle(on: Boolean, onToggle: () -> Unit) {
    val offText = "꺼짐"
    val onText = "켜짐"
    // The click label names the action a tap will perform, so it is the opposite of the current
    // state. The state description names the current state.
    val koOn = "위젯 켜기"
    val koOff = "위젯 끄기"
    // When off, the fill is transparent and only the white border outlines the switch.
    val bg = if (on) Ufo.Green else Color.Transparent
    Row(
        Modifier
            .height(30.dp)
            .width(70.dp)
            .background(bg)
            .border(2.dp, if (on) Ufo.Green else Color.White)
            .clickable(
                onClickLabel = if (on) koOff else koOn,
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
        // The text takes all the remaining width. This pushes the square knob to the left edge
        // when off and to the right edge when on.
        Text(
            text = if (on) "ON" else "OFF",
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.Center,
            style = Signal.copy(color = if (on) Ufo.Ink else Color.White, fontSize = 12.sp),
        )
        if (on) Box(Modifier.size(20.dp).background(Ufo.Ink))
    }
}

@Composable
private fun SettingsSheet(tick: Int, overlayOk: Boolean, onShowGuide: (Int) -> Unit) {
    // When no side has been saved, the side reads as "right".
    val context = LocalContext.current
    // tick이 바뀌면 저장된 탭 위치를 다시 읽는다
    val side = remember(tick) { mutableStateOf(Prefs.get(context, Prefs.SIDE, "right")) }
    Column(
        Modifier.fillMaxWidth().navigationBarsPadding().padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("설정", style = Title)

        // The warning card and the settings button show only while the overlay permission is
        // missing.
        if (!overlayOk) {
            Card(color = Ufo.Pink) {
                Text(stringResource(R.string.perm_guide_desc),
                    color = Ufo.Paper, fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.SemiBold, fontSize = 13.sp, lineHeight = 18.sp)
            }
            BrutalButton(
                text = "설정 열기", color = Ufo.Yellow,
                modifier = Modifier.fillMaxWidth(),
                onClick = { openOverlaySettings(context) },
            )
        }

        Card {
            Text("탭 위치", style = Title.copy(fontSize = 22.sp))
            // A pick writes to three places: the local state that redraws the picker, Prefs so the
            // choice outlives the screen, and the service's sideCache. Dropping any one of them
            // leaves them out of step.
            SidePicker(side.value) { v -> side.value = v; Prefs.put(context, Prefs.SIDE, v); HoverChatService.sideCache = v }
        }
        BrutalButton(
            text = "권한 안내 다시 보기",
            color = Ufo.Purple, contentColor = Color.White,
            highlighted = true, modifier = Modifier.fillMaxWidth(),
            onClick = { onShowGuide(0) },
        )
    }
}
