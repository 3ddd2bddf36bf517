package kr.torrenix.chatwidget

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.random.Random

private fun App_lambda_5(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun Onboarding_lambda_2(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun Onboarding_lambda_5(state: MutableState<String>, s: String) {
    state.value = s
}

private fun HomeWeb_lambda_7(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun SettingsSheet_lambda_2(state: MutableState<String>, s: String) {
    state.value = s
}

@Composable
private fun SidePicker(side: String, onPick: (String) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Only "left" and "right" are passed back; any other side value leaves both options
        // unselected.
        SideOption("왼쪽", side == "left", Modifier.weight(1f), onClick = { onPick("left") })
        SideOption("오른쪽", side == "right", Modifier.weight(1f), onClick = { onPick("right") })
    }
}

@Composable
private fun SideOption(text: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Box(
        modifier = modifier
            .then(
                if (selected) {
                    // The 4.dp end and bottom padding matches the 4.dp shadow given to brutal in
                    // the unselected branch.
                    Modifier
                        .padding(end = 4.dp, bottom = 4.dp)
                        .background(Ufo.ink)
                        .border(3.dp, Ufo.ink)
                } else {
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
    // Keyed on count and seed, so the same stars survive recomposition and are regenerated only
    // when either one changes.
    val stars = remember(count, seed) {
        val rnd = Random(seed)
        List(count) {
            // The colour is drawn first so the random sequence stays stable for a given seed.
            val color = when (rnd.nextInt(14)) {
                // Only outcomes 0, 1 and 2 of 14 get a colour, so about 3 in 14 stars are tinted
                // and the rest are white.
                0 -> Ufo.yellow
                1 -> Ufo.sky
                2 -> Ufo.green
                else -> Color.White
            }
            // Radius spans 0.6 to 2.0 dp; for example, a draw of 0.5 gives 0.6 + 0.7 = 1.3 dp.
            Triple(
                Offset(rnd.nextFloat(), rnd.nextFloat()),
                0.6f + rnd.nextFloat() * 1.4f,
                color,
            )
        }
    }
    // Positions are kept as 0..1 fractions and scaled to the canvas here, so a resize moves stars
    // without reshuffling them.
    Canvas(Modifier.fillMaxSize()) {
        // White stars are drawn at 0.8 alpha; coloured ones are fully opaque.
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

private fun BrutalButton_pBctCYs_lambda_1(state: State<Boolean>): Boolean {
    return state.value
}

private val Body: TextStyle = TextStyle(
    fontFamily = FontFamily.SansSerif,
    fontWeight = FontWeight.Bold,
)
