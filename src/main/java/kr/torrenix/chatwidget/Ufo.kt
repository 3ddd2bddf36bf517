/*
 * Holds the shared palette and font families. ink is the text, border and shadow colour; paper,
 * card and the accent colours fill surfaces and buttons; space and navy are the dark backgrounds.
 * display and mono back the Title and Signal styles.
 */
package kr.torrenix.chatwidget

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

/** 앱에서 쓰는 색과 글꼴 */
internal object Ufo {
    val ink = Color(0xFF111111)
    val paper = Color(0xFFF3EFE3)
    val card = Color(0xFFFFFDF6)
    val green = Color(0xFFA6FF3C)
    val purple = Color(0xFF8B6CFF)
    val sky = Color(0xFF8FE3FF)
    val yellow = Color(0xFFFFE14A)
    val pink = Color(0xFFFF7AC6)
    val space = Color(0xFF0B0A24)
    val navy = Color(0xFF1A1F5C)

    val display = FontFamily(Font(R.font.black_han_sans))
    val mono = FontFamily(Font(R.font.space_mono_bold, FontWeight.Bold))
}
