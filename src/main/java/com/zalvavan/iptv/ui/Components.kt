/*
 * Shared Compose pieces for the channel screens: a channel logo that falls back from a cached file
 * to a remote url to the channel's first letter, plus quality badges, icons, chips and a TV focus
 * border. Plain helpers format update times, pull a host out of a source url and open links.
 * ChannelLogo holds the only real state: a nonce that re-reads the local icon after a source
 * resolve, and flags that keep that resolve to one request. PillChip combines focusFrame with
 * pressable.
 */
package com.zalvavan.iptv.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PictureInPictureAlt
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.zalvavan.iptv.data.ChannelIcons
import com.zalvavan.iptv.model.LibraryChannel
import com.zalvavan.iptv.ui.theme.Amber
import com.zalvavan.iptv.ui.theme.Ink
import com.zalvavan.iptv.ui.theme.Line
import com.zalvavan.iptv.ui.theme.Mist
import com.zalvavan.iptv.ui.theme.Mute
import com.zalvavan.iptv.ui.theme.Panel
import com.zalvavan.iptv.ui.theme.PanelHigh
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** 节目台标。先看本地缓存、再看远程，都没有就显示频道首字，绝不空框。 */
@Composable
fun ChannelLogo(
    channelKey: String,
    url: String?,
    name: String,
    size: Dp,
    onResolve: (suspend () -> Unit)? = null,
    remote: Boolean = true,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed only on channelKey, so a url change keeps the count; each bump reruns the icon lookup,
    // clears failed and rebuilds the image.
    var nonce by remember(channelKey) { mutableIntStateOf(0) }
    // Resets when the channel or url changes, which allows one new resolve for the new pair.
    var asked by remember(channelKey, url) { mutableStateOf(false) }
    // Keyed on nonce so a finished resolve clears a previous load failure and the url gets another
    // try.
    var failed by remember(nonce, channelKey, url) { mutableStateOf(false) }
    val icon = remember(nonce, channelKey) {
        ChannelIcons(context.filesDir).existing(channelKey)
    }

    // 只向源端请求一次，完成后让本地台标重新读取。
    fun resolve() {
        // Without a resolver nothing is requested and the logo just keeps its current fallback.
        if (asked || onResolve == null) return
        asked = true
        // nonce only moves after onResolve returns, so the local icon is re-read once the source
        // work is done.
        scope.launch { onResolve(); nonce += 1 }
    }

    // Logos are wider than tall, for example size 40.dp gives a 74.dp by 40.dp box.
    val width = size * 1.85f
    // Remote loading is skipped when disabled, when url is null or blank, or after a load error
    // has set failed.
    val tryRemote = remote && url.orEmpty().isNotBlank() && !failed

    if (icon == null && !tryRemote) {
        // 既没缓存也没远程可用时，向源端补抓一次。
        LaunchedEffect(channelKey) { resolve() }
        // The letter frame shows while the resolve runs; the nonce bump then recomposes and
        // repeats the icon lookup.
        LogoFrame(name, width, size)
        return
    }

    // A cached local file takes precedence over the url. An error asks the source once (with a
    // resolver) and sets the failed flag, so the next composition falls back to the initial letter;
    // a finished resolve resets the flag and the url is tried again by a new image (keyed on nonce).
    key(nonce) { AsyncImage(
        model = ImageRequest.Builder(context)
            .data(icon ?: url)
            .size(256)
            .allowHardware(false)
            .diskCachePolicy(CachePolicy.ENABLED)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .networkCachePolicy(CachePolicy.ENABLED)
            .build(),
        contentDescription = name,
        modifier = Modifier
            .width(width).height(size)
            .clip(RoundedCornerShape(8.dp))
            .background(Panel),
        onError = {
            resolve()
            failed = true
        },
        contentScale = ContentScale.Fit,
    ) }
}

@Composable
private fun LogoFrame(name: String, width: Dp, height: Dp) {
    // take(1) gives an empty label for an empty name, leaving a plain tile.
    Box(
        modifier = Modifier
            .width(width).height(height)
            .clip(RoundedCornerShape(8.dp))
            .background(Panel),
        contentAlignment = Alignment.Center,
    ) { Text(name.take(1), color = Amber, fontWeight = FontWeight.Bold) }
}

@Composable
fun QualityBadge(label: String) {
    // Labels are matched exactly and case-sensitively, so "4k" or "1080p" fall through to Mute.
    val color = when (label) {
        "8K" -> Amber; "4K" -> Amber
        "1080P" -> Color(0xFF7EB6FF); "超清" -> Color(0xFF7EB6FF)
        "720P" -> Color(0xFF8FBF8A); "高清" -> Color(0xFF8FBF8A)
        else -> Mute
    }
    Text(label, color = color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}

/** 遥控器焦点时自己画框。 */
@Composable
fun Modifier.focusFrame(tv: Boolean): Modifier {
    // remember runs before the tv check, so the composable call sequence is the same whether tv is
    // true or false.
    var focused by remember { mutableStateOf(false) }
    // Off TV the modifier is returned unchanged, with no border and no focus listener.
    if (!tv) return this
    // hasFocus also counts focused children, so the frame lights when any element inside it holds
    // focus.
    return this
        .onFocusChanged { focused = it.hasFocus }
        .border(
            if (focused) 4.dp else 1.dp,
            if (focused) Amber else Line,
            RoundedCornerShape(14.dp),
        )
}

fun formatWhen(time: Long?): String {
    if (time == null) return "尚未更新"
    // time is epoch milliseconds, shown in the device's default time zone without a year.
    return SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(time))
}

fun hostOf(url: String): String =
    url.substringBefore('|').trim()
        .substringAfter("://", url.substringBefore('|').trim())
        .substringBefore('/').substringBefore('?')
        .ifBlank { url.substringBefore('|').trim().take(28) }

fun openLink(context: Context, url: String) {
    if (url.isBlank()) return
    // Any exception from startActivity, such as no app to handle the uri, is swallowed, so a bad
    // link just does nothing.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}

fun Modifier.pressable(onClick: () -> Unit): Modifier = clickable(onClick = onClick)

/** 收藏星标：已收藏实心琥珀色，未收藏空心。 */
@Composable
fun FavoriteIcon(channel: LibraryChannel) {
    // contentDescription names the action a tap would take, not the current state.
    Icon(
        if (channel.favorite) Icons.Filled.Star else Icons.Filled.StarBorder,
        contentDescription = if (channel.favorite) "取消收藏" else "收藏",
        tint = if (channel.favorite) Amber else Mute,
    )
}

@Composable
fun BackIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = Mist)
}

@Composable
fun PreviousIcon() {
    Icon(Icons.Filled.SkipPrevious, contentDescription = "上一个频道", tint = Mist)
}

@Composable
fun NextIcon() {
    Icon(Icons.Filled.SkipNext, contentDescription = "下一个频道", tint = Mist)
}

@Composable
fun PipIcon() {
    Icon(Icons.Filled.PictureInPictureAlt, contentDescription = "画中画", tint = Mist)
}

/** 设置页的分组标题。 */
@Composable
fun SectionHead(title: String) {
    Text(
        title,
        Modifier.padding(top = 22.dp, bottom = 8.dp),
        color = Amber,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** 单选小圆角标签；选中时琥珀底。 */
@Composable
fun PillChip(label: String, selected: Boolean, tv: Boolean, onClick: () -> Unit) {
    // focusFrame is applied before pressable, so the border wraps the clickable area of the pill;
    // RoundedCornerShape(50) means 50 percent, giving fully round ends.
    Surface(
        Modifier.focusFrame(tv).pressable(onClick),
        shape = RoundedCornerShape(50),
        color = if (selected) Amber else PanelHigh,
    ) {
        Text(
            label,
            Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
            color = if (selected) Ink else Mist,
            fontSize = 13.sp,
        )
    }
}

/** 小方块台标，只看远程地址；没有地址或加载失败就留一块底色。 */
@Composable
fun Favicon(url: String?, size: Int) {
    // The Panel background shows whenever no image is drawn, whether the url is missing or the
    // load fails.
    Box(
        Modifier
            .size(size.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(Panel),
    ) {
        // A null or blank url never starts a request.
        if (!url.isNullOrBlank()) {
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
    }
}
