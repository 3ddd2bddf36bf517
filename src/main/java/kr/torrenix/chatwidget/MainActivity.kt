package kr.torrenix.chatwidget

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableIntStateOf

class MainActivity : ComponentActivity() {

  /**
   * This is Compose state, so every change recomposes App with the new count.
   */
  private val resumeTick = mutableIntStateOf(0)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // 상태 표시줄은 밝은 스타일, 내비게이션 바는 어두운 스타일로 둘 다 투명하게 둔다.
    val barIcons = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
    enableEdgeToEdge(statusBarStyle = barIcons, navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT))
    // The first value App sees is 0. The first onResume raises it to 1 and recomposes.
    setContent { App(resumeTick.intValue) }
  }

  override fun onResume() {
    super.onResume()
    resumeTick.intValue += 1 // 화면에 돌아올 때마다 App에 새 값을 넘긴다
  }
}
