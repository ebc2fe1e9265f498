package com.zalvavan.iptv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvavan.iptv.model.PlayerChannel
import com.zalvavan.iptv.ui.theme.amber
import com.zalvavan.iptv.ui.theme.mute

@Composable
private fun LandscapeChannelPanel(
    vm: PlayerViewModel,
    channels: List<PlayerChannel>,
    channelKey: String,
    name: String,
    onInteract: () -> Unit,
    modifier: Modifier,
) {
    // 用 LazyListState 保持滚动位置，切频道时自动滚到当前项
    val listState = rememberLazyListState()

    // Keyed only on channelKey, so this re-scrolls when the current channel changes but not when
    // the channels list changes on its own.
    LaunchedEffect(channelKey) {
        val idx = channels.indexOfFirst { it.key == channelKey }
        // A key missing from channels gives -1, and the scroll position is left where it was.
        if (idx >= 0) listState.animateScrollToItem(idx)
    }

    Surface(
        modifier = modifier,
        color = Color(0xEE10141A)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 14.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = "频道", color = amber, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(
                text = name,
                color = mute,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 4.dp, bottom = 10.dp)
            )
            LazyColumn(
                state = listState,
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Keys must be unique within channels, since LazyColumn throws on duplicate keys.
                // Stable keys also keep the scroll position on the same item when the list
                // updates.
                items(channels, key = { it.key }) { channel ->
                    ChannelItem(channel, channelKey, onInteract, vm)
                }
            }
        }
    }
}
