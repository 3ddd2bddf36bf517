/*
 * Holds prebuilt composable lambdas for fixed pieces of the screen: three card bodies with Korean
 * copy (the widget intro, a failed home-page load and a missing overlay permission) and a small
 * bar used as a sheet handle. The three cards are ColumnScope extensions, so each can be passed as
 * Card's content.
 */
package kr.torrenix.chatwidget

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsMainActivity {

  internal var widgetIntroCard: @Composable ColumnScope.() -> Unit = @Composable {
    Text(text = "캐릭터챗 앱 위에 작은 탭이 떠 있다가, 누르면 패널이 펼쳐집니다. 대화하면서 바로 열어 볼 수 있어요.", style = Body)
  }

  internal var homeLoadErrorCard: @Composable ColumnScope.() -> Unit = @Composable {
    Text(text = "홈페이지를 못 불러왔어요", style = Title.copy(fontSize = 22.sp))
    Text(text = "인터넷 연결을 확인한 뒤 다시 시도해 주세요. 위젯은 위쪽 줄에서 그대로 켜고 끌 수 있어요.", style = Body)
  }

  internal var overlayPermissionCard: @Composable ColumnScope.() -> Unit = @Composable {
    Text(text = "'다른 앱 위에 표시' 권한이 꺼져 있어서 위젯을 켤 수 없어요.", style = Body)
  }

  internal var sheetHandle: @Composable () -> Unit = @Composable {
    // A 44×5 dp bar in the ink colour, pushed 10 dp down from the top of its slot.
    Box(modifier = Modifier.padding(top = 10.dp).size(width = 44.dp, height = 5.dp).background(color = Ufo.ink))
  }
}
