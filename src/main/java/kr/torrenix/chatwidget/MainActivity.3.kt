package kr.torrenix.chatwidget

import android.app.Activity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

/**
 * The line height is 24 × 1.02 = 24.48sp, slightly taller than the 22sp font.
 */
private val Title =
    MonoBold.copy(fontSize = 22.sp, letterSpacing = (-0.5).sp, lineHeight = (24 * 1.02).sp)

/**
 * Sets whether the system status bar uses the light appearance (dark icons)
 * for the window hosting this composition.
 */
@Composable
private fun StatusBarIcons(dark: Boolean) {
    val view = LocalView.current

    // Runs after every successful composition. If the context is not an Activity, nothing is
    // changed.
    SideEffect {
        (view.context as? Activity)?.window?.let { w ->

            WindowCompat
                .getInsetsController(w, view)
                .isAppearanceLightStatusBars = dark

        }
    }

}

/**
 * Green top bar: alien icon + "친절한 왝져씨" title, with a 3dp bottom border.
 */

@Composable
private fun TopBar() {

    // Background and border come before statusBarsPadding, so the green fills the area behind the
    // status bar and the padding only pushes the content down.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Ufo.green)
            // 3dp bottom border.
            .drawBehind {
                // The drawing area here includes both paddings, so the border runs along the very
                // bottom edge of the whole bar. Moving it after padding would put the border above
                // the bottom padding.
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

        Spacer(Modifier.width(10.dp))


        Text(
            "친절한 왝져씨",
            style = Title.copy(fontSize = 22.sp)
        )

    }
}
