package kr.torrenix.chatwidget

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Both styles are lateinit, so they must be assigned before any composable here runs; reading them
 * earlier throws UninitializedPropertyAccessException.
 */
lateinit var Body: TextStyle
private lateinit var Signal: TextStyle

@Composable
private fun Done() = Tag("✓ 허용됐어요", Ufo.green)

@Composable
private fun BrutalButton(text: String, bg: Color, modifier: Modifier = Modifier,
                         enabled: Boolean = true, textColor: Color = Ufo.ink,
                         arrow: Boolean = false, onClick: () -> Unit) {
    // Remembered so the pressed state survives recomposition. With indication = null, the offset
    // is the only visible press feedback.
    val ints = remember { MutableInteractionSource() }
    val pressed by ints.collectIsPressedAsState()
    // Pressing pushes the button into its shadow
    val off = if (pressed && enabled) 4.dp else 0.dp
    // While pressed, the row moves 4dp and the shadow shrinks from 6dp to 2dp, so 4 + 2 = 6 keeps
    // the shadow's far edge in place. A disabled button never moves.
    Row(modifier.offset(off, off)
        .brutal(if (enabled) bg else Ufo.paper, if (pressed && enabled) 2.dp else 6.dp)
        .clickable(interactionSource = ints, indication = null, enabled = enabled,
            role = Role.Button, onClick = onClick)
        .padding(horizontal = 18.dp, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f lets the label take the leftover width, pushing the arrow to the end.
        Text(text, Modifier.weight(1f),
            textAlign = if (arrow) TextAlign.Start else TextAlign.Center,
            style = Body.copy(if (enabled) textColor else Color(0xFF8A8778),
                fontSize = 16.sp, fontWeight = FontWeight.ExtraBold))
        if (arrow) Text("↗", style = Body.copy(textColor, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold))
    }
}

@Composable
private fun StepDots(step: Int, total: Int) {
    Row(
        Modifier.border(2.dp, Color.White)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Step is 0-based. A step outside 0 until total highlights no dot.
        repeat(total) { i ->
            Box(
                Modifier.size(if (i == step) 26.dp else 12.dp, 12.dp)
                    .then(if (i == step) Modifier.background(Ufo.green)
                          else Modifier.border(2.dp, Color.White))
            )
        }
        Spacer(Modifier.width(6.dp))
        // Shown 1-based, so step 0 of 3 reads "1 / 3".
        Text("${step + 1} / $total", style = Signal.copy(color = Color.White, fontSize = 12.sp))
    }
}
