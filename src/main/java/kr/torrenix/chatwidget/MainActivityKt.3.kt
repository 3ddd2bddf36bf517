package kr.torrenix.chatwidget

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Title = TextStyle(
    fontWeight = FontWeight.Bold,
    letterSpacing = (-0.2).sp
)
private val Body = TextStyle(fontWeight = FontWeight.Bold)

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
        // A null description marks the alien as decorative, so accessibility services skip it.
        Image(
            painterResource(R.drawable.art_alien),
            contentDescription = null,
            modifier = Modifier.size(28.dp),
        )
        Spacer(Modifier.width(8.dp))
        // Weight 1 makes this row take all width left over, which pushes the label, toggle and
        // gear to the right edge. The title inside uses fill = false, so it keeps its natural
        // width and shrinks to one ellipsized line only when it doesn't fit.
        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "친절한 왹져씨", style = Title.copy(color = Color.White, fontSize = 18.sp),
                modifier = Modifier.weight(1f, fill = false),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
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
            // The 24dp icon sits centred in the 44dp clickable box, so the tap area is larger than
            // the drawn gear.
            Image(
                painterResource(R.drawable.ic_gear), contentDescription = "설정",
                modifier = Modifier.size(24.dp),
            )
        }
    }
}
