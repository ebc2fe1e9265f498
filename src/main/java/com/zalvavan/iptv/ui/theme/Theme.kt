package com.zalvavan.iptv.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Ink = Color(0xFF10141A)         // 最深的底色
val Panel = Color(0xFF1B212B)       // 面板
val PanelHigh = Color(0xFF252C38)   // 更亮一层
val Amber = Color(0xFFE6A23C)       // 强调色
val Mist = Color(0xFFE7EBF2)        // 主文字
val Mute = Color(0xFF9AA3B2)        // 次文字
val Line = Color(0xFF323A48)        // 分割线
val Danger = Color(0xFFE15D4A)      // 错误
val SavedGreen = Color(0xFF1F7A4D)  // 绿色
val Soft = Color(0xFF5E6C84)        // 柔和高亮
val Blue = Color(0xFF4A90E2)        // 当前频道

/**
 * Only a dark scheme exists, and ZalvaVanTheme applies it whatever the system setting.
 */
private val Scheme = darkColorScheme(
    primary = Amber,
    onPrimary = Color(0xFF2A1C06),
    background = Ink,
    onBackground = Mist,
    surface = Panel,
    onSurface = Mist,
    surfaceVariant = PanelHigh,
    onSurfaceVariant = Mute,
    error = Danger,
    outline = Line,
)

@Composable
fun ZalvaVanTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = Scheme, content = content)
}
