/*
 * Defines the app palette and a light Material 3 theme. AnhaoTheme wraps content in that color
 * scheme plus four overridden text styles, and every other typography slot keeps its inherited
 * value.
 */
package com.sylelio.anhao.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** 正文/标题墨色 */
val Ink = Color(0xFF2D3436)
/** 背景底色 */
val Stone = Color(0xFFF0F2F7)
/** 表面白 */
val Paper = Color(0xFFFFFFFF)
/** 分隔线 */
val Line = Color(0xFFE4E7EE)
/** 主色 */
val Teal = Color(0xFF4A76FD)
/**
 * Holds the same value as Teal but is a separate constant, so editing one leaves the other
 * unchanged.
 */
val TealDeep = Color(0xFF4A76FD)
val Field = Color(0xFFFFFFFF)
val CardWash = Color(0xFFF8F9FB)
val Amber = Color(0xFFB45309)
/** 错误:玫红 */
val Rose = Color(0xFFD64545)
/** 次级文字柔灰 */
val Mute = Color(0xFF8B93A7)
val GlyphGreen = Color(0xFF3D9B6A)

/**
 * Only these eight roles are set; every other scheme role keeps the lightColorScheme default.
 */
private val colors = lightColorScheme(
    primary = Teal,
    onPrimary = Color.White,
    background = Stone,
    onBackground = Ink,
    surface = Paper,
    onSurface = Ink,
    error = Rose,
    outline = Line,
)

@Composable
fun AnhaoTheme(content: @Composable () -> Unit) {
    // The typography copies the enclosing MaterialTheme typography, which is the Material default
    // when there is no outer theme, and replaces just four styles.
    MaterialTheme(
        colorScheme = colors,
        typography = MaterialTheme.typography.copy(
            displayLarge = TextStyle(fontSize = 36.sp, fontWeight = FontWeight.Bold, color = Ink, fontFamily = FontFamily.SansSerif),
            titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium, color = Ink, fontFamily = FontFamily.SansSerif),
            bodyMedium = TextStyle(fontSize = 15.sp, color = Ink, fontFamily = FontFamily.SansSerif),
            bodySmall = TextStyle(fontSize = 13.sp, color = Mute, fontFamily = FontFamily.SansSerif),
        ),
        content = content,
    )
}
