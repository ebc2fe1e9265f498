package com.zalvavan.iptv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvavan.iptv.PlayerActivity
import com.zalvavan.iptv.model.PlayableSource
import com.zalvavan.iptv.model.PlayerChannel
import com.zalvavan.iptv.ui.theme.amber
import com.zalvavan.iptv.ui.theme.blue
import com.zalvavan.iptv.ui.theme.danger
import com.zalvavan.iptv.ui.theme.line
import com.zalvavan.iptv.ui.theme.mist
import com.zalvavan.iptv.ui.theme.mute

@Composable
private fun Overlay(
    modifier: Modifier,
    vm: PlayerViewModel,
    name: String,
    favorite: Boolean,
    current: PlayableSource?,
    sources: List<PlayableSource>,
    channels: List<PlayerChannel>,
    channelKey: String,
    playing: Boolean,
    buffering: Boolean,
    tv: Boolean,
    onBack: () -> Unit,
    onToggle: () -> Unit,
    onInteract: () -> Unit,
    onToggleFullscreen: (() -> Unit)?,
    fullscreen: Boolean,
    rowFocus: FocusRequester,
) {
    // The row strip and the column share this state and index the same channels list. Only one of
    // them is composed at a time, since one needs fullscreen and the other needs it off.
    val listState = rememberLazyListState()
    val activity = LocalContext.current

    // Keep the active channel in view whenever it changes
    LaunchedEffect(channelKey) {
        // indexOfFirst gives -1 when the key is not in the list, so the scroll is skipped. The
        // effect reruns only when channelKey changes, not when channels changes.
        val idx = channels.indexOfFirst { it.key == channelKey }
        if (idx >= 0) listState.animateScrollToItem(idx)
    }

    Column(
        modifier
            .background(Color(0xCC10141A))
            .pressable(onInteract)
            .padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { BackIcon() }

            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(name, fontWeight = FontWeight.Bold, fontSize = if (tv) 28.sp else 20.sp, color = mist)
                // A null current source shows the no-address label instead of a quality.
                Text(
                    text = current?.qualityLabel ?: "没有可播地址",
                    fontSize = 12.sp, color = mute,
                )
            }

            IconButton(onClick = vm::toggleFavorite) {
                Icon(
                    if (favorite) Icons.Default.Star else Icons.Default.StarBorder,
                    contentDescription = "收藏",
                    tint = if (favorite) amber else mist,
                )
            }
        }

        when {
            // Once the current source has failed, this message replaces the buffering text. all()
            // is true for an empty list, so an empty sources list shows the "cannot play" text.
            current?.failed == true -> Text(
                text = if (sources.all { s -> s.failed }) "当前频道暂时无法播放" else "正在尝试下一个地址",
                color = danger, fontSize = 13.sp,
            )
            buffering -> Text("正在连接…", color = mute, fontSize = 13.sp)
        }

        if (tv) {
            Text(
                text = "上/下换台，确定键打开菜单",
                modifier = Modifier.padding(top = 4.dp),
                color = mute, fontSize = 12.sp,
            )
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            // The interaction is reported before the channel changes, the same order the other
            // buttons use.
            IconButton(onClick = { onInteract(); vm.zap(-1) }) { PreviousIcon() }
            IconButton(onClick = { onInteract(); onToggle() }) {
                Icon(
                    if (playing) Icons.Default.Pause else Icons.Default.PlayArrow,
                    contentDescription = "暂停或播放",
                    tint = mist,
                )
            }
            IconButton(onClick = { onInteract(); vm.zap(1) }) { NextIcon() }
            // Fullscreen needs both a non-TV device and a callback. Passing null hides the button.
            if (!tv && onToggleFullscreen != null) {
                IconButton(onClick = { onInteract(); onToggleFullscreen() }) {
                    Icon(
                        if (fullscreen) Icons.Default.FullscreenExit else Icons.Default.Fullscreen,
                        contentDescription = if (fullscreen) "退出全屏" else "全屏",
                        tint = mist,
                    )
                }
            }
            // The button appears only when LocalContext is the PlayerActivity itself. A wrapped
            // context fails the is check and hides it.
            if (!tv && activity is PlayerActivity) {
                IconButton(onClick = { activity.enterPip() }) { PipIcon() }
            }
            Spacer(Modifier.weight(1f))
        }

        // A single channel gets no strip in fullscreen. An empty list falls through to the
        // empty-state text below, which shows in both modes.
        if (fullscreen && channels.size > 1) {
            Text(text = "频道", modifier = Modifier.padding(top = 4.dp), color = mute, fontSize = 12.sp)
            LazyRow(
                modifier = Modifier.padding(top = 6.dp),
                state = listState,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(channels, key = { it.key }) { channel ->
                    ChannelItem(channel, channelKey, tv, onInteract, vm)
                }
            }
        }

        if (channels.isEmpty()) {
            Text("还没有频道。", modifier = Modifier.padding(top = 12.dp), color = mute)
        } else if (!fullscreen) {
            LazyColumn(
                modifier = Modifier.weight(1f),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Every column item is attached to rowFocus. Items in the fullscreen strip get no
                // requester.
                items(channels, key = { it.key }) { channel ->
                    ChannelItem(channel, channelKey, tv, onInteract, vm, rowFocus)
                }
            }
        }
    }
}

@Composable
private fun ChannelItem(
    channel: PlayerChannel,
    activeKey: String,
    tv: Boolean,
    onInteract: () -> Unit,
    vm: PlayerViewModel,
    firstFocus: FocusRequester? = null,
) {
    // ARGB alphas: 0x26 = 38/255 ≈ 15%, 0x14 ≈ 8%, 0x08 ≈ 3% over the overlay.
    val activeBg = Color(0x266AA0FF)
    val hoverBg = Color(0x146AA0FF)
    val inactiveBg = Color(0x08FFFFFF)
    val border = if (channel.key == activeKey) blue else line

    var focused by remember { mutableStateOf(false) }
    val focusModifier = if (firstFocus != null) Modifier.focusRequester(firstFocus) else Modifier

    // Focus wins over the active highlight, so a focused active item takes the hover fill. It
    // still keeps the blue border and text.
    val bg = when {
        focused -> hoverBg
        channel.key == activeKey -> activeBg
        else -> inactiveBg
    }

    Row(
        modifier = Modifier
            .then(focusModifier)
            .onFocusChanged { f ->
                focused = f.isFocused
                // Only gaining focus counts as an interaction. Losing focus does not.
                if (f.isFocused) onInteract()
            }
            .background(bg)
            .border(1.dp, border, MaterialTheme.shapes.medium)
            .clickable {
                // The click reports the interaction before playChannel runs.
                onInteract()
                vm.playChannel(channel)
            }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = channel.name,
            modifier = Modifier.weight(1f),
            color = if (channel.key == activeKey) blue else mist,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Normal,
            maxLines = 1,
        )
        if (channel.tag != null) {
            Spacer(Modifier.width(8.dp))
            Text(text = channel.tag, color = mute, fontSize = 11.sp)
        }
    }
}
