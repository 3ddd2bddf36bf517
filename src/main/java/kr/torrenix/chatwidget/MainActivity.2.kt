package kr.torrenix.chatwidget

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kr.torrenix.chatwidget.data.Prefs

// 앱 전체에서 사용하는 글자 스타일
internal val Title = TextStyle(color = Ufo.ink, fontSize = 26.sp, fontFamily = Ufo.display, lineHeight = 32.sp)
internal val Body = TextStyle(color = Ufo.ink, fontSize = 15.sp, fontWeight = FontWeight.Medium, lineHeight = 23.sp)
private val Signal = TextStyle(color = Ufo.green, fontSize = 11.sp, fontFamily = Ufo.mono, letterSpacing = 0.5.sp)

/**
 * HOME_HOST is parsed from this URL, so for this value it is "home.example".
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

private fun openOverlaySettings(ctx: Context) {
    // 이 앱의 오버레이 권한 설정 화면을 연다
    val i = Intent(
        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:${ctx.packageName}")
    )
    ctx.startActivity(i)
}
private fun openBatterySettings(ctx: Context) {
    // 배터리 최적화 예외 설정 화면 — 열 수 없는 기기에서는 무시
    try {
        ctx.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
    } catch (_: Throwable) {
    }
}

@Composable
private fun appName(): String = LocalContext.current.getString(R.string.app_name)

@Composable
internal fun App(tick: Int) {
    // The Prefs flag is read only when App first enters composition. After that, the state below
    // drives which screen shows.
    val ctx = LocalContext.current
    // 첫 설정을 마쳤는지 여부
    var onboarded by remember { mutableStateOf(Prefs.get(ctx, Prefs.ONBOARDED, false)) }
    // HomeWeb 에서 넘겨받아 Onboarding 에 전달하는 값
    var iconIndex by remember { mutableIntStateOf(0) }

    // This is true only while the onboarding screen shows. It runs before the branch so both
    // screens set it.
    StatusBarIcons(!onboarded)
    if (onboarded) {
        HomeWeb(tick) {
            // This index is kept only in memory, not in Prefs, so it starts at 0 again when App is
            // recreated.
            iconIndex = it
            // 설정 화면으로 돌아간다
            onboarded = false
        }
        // Returning here means the onboarding tree is never composed alongside the home page.
        return
    }

    Box(Modifier.fillMaxSize().background(Ufo.navy)) {
        // 내용 아래에 깔리는 별 배경
        StarField()
        Column(Modifier.fillMaxSize()) {
            TopBar()
            // weight(1f) gives this column the height left below TopBar. Padding comes after
            // verticalScroll, so it scrolls with the content.
            Column(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding()
                    .padding(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                Onboarding(tick, iconIndex) {
                    // 설정 완료를 저장하고 홈 화면으로 넘어간다
                    Prefs.set(ctx, Prefs.ONBOARDED, true)
                    // Prefs keeps the flag across restarts, and the state switches the screen now.
                    onboarded = true
                }
            }
        }
    }
}
