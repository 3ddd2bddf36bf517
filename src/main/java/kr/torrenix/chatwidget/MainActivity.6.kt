package kr.torrenix.chatwidget

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// —— Style —— UFO: 초록 광선 + 검은 테두리 + 노란 포인트
private fun Modifier.brutal(bg: Color, shadow: Dp = 6.dp): Modifier = this
    .padding(end = shadow, bottom = shadow)
    .drawBehind {
        // 그림자
        val s = shadow.toPx()
        // Same size as the box but shifted by the shadow width into the end/bottom padding
        // reserved above, so the shadow stays inside the layout bounds; background and border then
        // paint over the unshifted part.
        drawRect(Ufo.ink, topLeft = Offset(s, s), size = size)
    }
    .background(bg)
    .border(3.dp, Ufo.ink)

/**
 * With dim set, the art fades to 55% opacity and the green text turns sky/white; layout stays the
 * same.
 */
@Composable
private fun Hero(signal: String, title: String, tag: String, dim: Boolean = false) {
    Column(
        Modifier.fillMaxWidth().brutal(Ufo.space).padding(horizontal = 20.dp, vertical = 22.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(Modifier.fillMaxWidth().height(130.dp)) {
            StarField(26, 3)
            Image(
                painter = painterResource(R.drawable.art_ufo),
                contentDescription = null,
                modifier = Modifier.align(Alignment.Center).size(168.dp, 126.dp),
                alpha = if (dim) 0.55f else 1f,
            )
        }
        Text(signal, style = Signal.copy(color = if (dim) Ufo.sky else Ufo.green))
        Text(title, style = Title.copy(color = if (dim) Color.White else Ufo.green, fontSize = 34.sp, lineHeight = 40.sp))
        Tag(tag, bg = Ufo.yellow)
    }
}

@Composable
private fun Card(bg: Color = Ufo.card, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().brutal(bg).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

@Composable
private fun Tag(text: String, bg: Color) {
    // Background comes before padding, so the fill also covers the padded area around the text.
    Text(
        text,
        style = Body.copy(fontSize = 14.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold),
        modifier = Modifier.background(bg).padding(horizontal = 10.dp, vertical = 5.dp),
    )
}
