/*
 * Shows the channel library, branching on the tv flag to a TV layout or a phone layout. Both read
 * LibraryUiState collected from the view model's ui flow and send user actions back either as view
 * model calls or as onOpen with a channel key. A collapsing header state decides whether search,
 * filter chips and the recently watched row appear: the phone layout feeds it nested scroll
 * events, and the TV layout hands it to tvListKeys. On TV in simple mode, digit keys build a
 * program number that is looked up in state.programNumbers.
 */
package com.zalvavan.iptv.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvavan.iptv.domain.Categories
import com.zalvavan.iptv.model.LibraryChannel
import com.zalvavan.iptv.model.LibraryUiState
import com.zalvavan.iptv.ui.theme.Amber
import com.zalvavan.iptv.ui.theme.Mist
import com.zalvavan.iptv.ui.theme.Mute
import com.zalvavan.iptv.ui.theme.Panel
import kotlinx.coroutines.delay

/**
 * Phones return early into PhoneLibrary, so simple mode, numeric entry and program numbers below
 * exist only on the TV path.
 */
@Composable
fun LibraryPane(vm: LibraryViewModel, tv: Boolean, onOpen: (String) -> Unit) {
    val state by vm.ui.collectAsState()
    if (!tv) {
        PhoneLibrary(state, vm, onOpen)
        return
    }
    val simple by vm.simpleMode.collectAsState()
    val header = rememberCollapsingHeaderState()
    val showFull = header.expanded
    // Digits typed so far for numeric channel entry; they are reset to empty after every lookup
    // attempt, whether or not a channel matched.
    var digits by remember { mutableStateOf("") }
    val pad = 28.dp

    // Numeric channel entry: wait briefly for further digits unless the number is already complete.
    LaunchedEffect(digits, state.programNumbers) {
        if (digits.isEmpty()) return@LaunchedEffect
        // The expected digit count is the length of the map's size: 120 numbered channels give 3,
        // and 9 give 1. An empty map still gives 1 through maxOf. Because the effect is keyed on
        // digits, each new digit cancels the running delay and starts over, so the 1.6 s wait
        // counts from the last key press. A change to programNumbers restarts it too.
        val width = maxOf(state.programNumbers.size.toString().length, 1)
        if (digits.length < width) delay(1_600)
        // Leading zeros are dropped, so "042" becomes 42. A string too long for Int yields null,
        // which equals no map value and so opens nothing.
        val number = digits.toIntOrNull()
        val key =
            state.programNumbers.entries.firstOrNull { it.value == number }?.key
        // Clearing digits before opening relaunches this effect, which then exits at the empty
        // check above, so the next key press starts a fresh number.
        digits = ""
        key?.let(onOpen)
    }

    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = pad, vertical = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // The title shrinks from 34 to 22 sp when the header collapses, while the hint
                // line below is removed entirely.
                Text(
                    "看电视",
                    color = Mist,
                    fontSize = if (showFull) 34.sp else 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                if (showFull) {
                    Text(
                        libraryHint(state, simple),
                        color = Mute,
                        fontSize = 13.sp,
                    )
                }
            }
            // The spinner sits left of the refresh button only while a refresh runs; the button
            // itself stays enabled during it.
            if (state.refreshing) {
                CircularProgressIndicator(
                    modifier = Modifier.padding(end = 8.dp).height(22.dp).width(22.dp),
                    strokeWidth = 2.dp,
                )
            }
            IconButton(onClick = vm::refresh) {
                Icon(Icons.Outlined.Refresh, contentDescription = "刷新")
            }
        }

        // On TV the search field, chips and recent row are dropped without animation when the
        // header collapses. Unlike the phone layout, the search field is hidden here even when a
        // query is entered.
        if (showFull) {
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = state.query,
                onValueChange = vm::setQuery,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("搜索频道") },
                leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
                singleLine = true,
            )
            Spacer(Modifier.height(10.dp))
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // One chip per entry in Categories.filters; a chip shows as selected when its
                // value equals state.filter.
                Categories.filters.forEach { filter ->
                    FilterChip(
                        selected = state.filter == filter,
                        onClick = { vm.setFilter(filter) },
                        label = { Text(filter) },
                    )
                }
            }
            if (state.recent.isNotEmpty()) {
                Spacer(Modifier.height(14.dp))
                Text("最近观看", color = Mute, fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Cards are keyed by channelKey so they keep their identity when the recent
                    // list reorders. The trailing lambda is the suspend onResolve handed to the
                    // card's logo.
                    items(state.recent, key = { it.channelKey }) { channel ->
                        RecentCard(channel, tv, { onOpen(channel.channelKey) }) {
                            vm.refreshIcon(channel.channelKey)
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(8.dp))
        // With no channels the list is replaced by a message, so tvListKeys is not attached and
        // digit entry has no list to receive keys.
        if (state.channels.isEmpty()) {
            Text(
                emptyLibraryText(state),
                modifier = Modifier.padding(top = 28.dp),
                color = Mute,
            )
        } else {
            // Only in simple mode is a digit handler given to tvListKeys; it appends the digit to
            // digits, which restarts the numeric-entry effect above. Outside simple mode null is
            // passed, and program numbers are also left off the rows.
            val digitHandler: ((Int) -> Unit)? =
                if (simple) remember { { d: Int -> digits += d } } else null
            // weight(1f) gives the list the height left under the header. tvListKeys receives both
            // the header state and the optional digit handler.
            LazyColumn(
                modifier = Modifier.weight(1f).tvListKeys(header, digitHandler),
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(state.channels, key = { it.channelKey }) { channel ->
                    ChannelRow(
                        channel,
                        tv,
                        { onOpen(channel.channelKey) },
                        { vm.toggleFavorite(channel.channelKey) },
                        { vm.refreshIcon(channel.channelKey) },
                        programNumber = if (simple) state.programNumbers[channel.channelKey] else null,
                    )
                }
            }
        }
    }
}

/**
 * The first matching case wins. Kids mode outranks simple mode, which outranks the refreshing and
 * error hints, so a failed update is not mentioned during a refresh or in kids or simple mode.
 */
private fun libraryHint(state: LibraryUiState, simple: Boolean): String = when {
    state.kidsMode -> "儿童模式：只能播放规定的频道"
    simple -> "上下键换台，数字键选台，确定键打开菜单"
    state.refreshing -> "正在更新央视和卫视的播放地址"
    !state.lastError.isNullOrBlank() -> "网上更新失败，正在使用安装包内频道。点右上角刷新重试。"
    else -> "只提供央视和卫视，播放失败会自动换地址"
}

/**
 * Separates an empty library from an empty search result. Only with a blank query and the ALL
 * filter does it explain kids mode, loading or errors; any other query or filter gives the
 * no-match message.
 */
private fun emptyLibraryText(state: LibraryUiState): String = when {
    state.kidsMode && state.query.isBlank() && state.filter == Categories.ALL ->
        "儿童模式下还没有可看的频道。请让大人关闭儿童模式后勾选。"
    state.query.isBlank() && state.filter == Categories.ALL -> when {
        state.refreshing -> "正在获取央视和卫视频道…"
        // A non-blank lastError is put into the message. A null or blank one falls through to the
        // same loading text used while refreshing.
        state.lastError.isNullOrBlank() == false ->
            "无法从网上更新频道。${state.lastError}\n请点右上角刷新重试。"
        else -> "正在获取央视和卫视频道…"
    }
    else -> "没有匹配的频道"
}

/**
 * In the phone layout the header collapses through header.connection, which receives nested scroll
 * events from the channel list inside this column.
 */
@Composable
private fun PhoneLibrary(
    state: LibraryUiState,
    vm: LibraryViewModel,
    onOpen: (String) -> Unit,
) {
    // Remembered here rather than in PhoneChannelList, so the scroll position is kept while the
    // list is swapped for the empty message and shown again.
    val listState = rememberLazyListState()
    val header = rememberCollapsingHeaderState()
    val showFull = header.expanded
    // The search field stays visible while collapsed whenever a query is entered, so an active
    // search is never hidden. With a query typed and the header collapsed, only the hint, chips
    // and recent row shrink away.
    val keepSearch = showFull || state.query.isNotBlank()
    Column(
        Modifier
            .fillMaxSize()
            .nestedScroll(header.connection)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "看电视",
                modifier = Modifier.weight(1f),
                color = Mist,
                fontSize = if (showFull) 22.sp else 16.sp,
                fontWeight = FontWeight.Bold,
            )
            if (state.refreshing) {
                CircularProgressIndicator(
                    modifier = Modifier.padding(end = 4.dp).height(18.dp).width(18.dp),
                    strokeWidth = 2.dp,
                )
            }
            IconButton(onClick = vm::refresh) {
                Icon(Icons.Outlined.Refresh, contentDescription = "刷新")
            }
        }
        // Each section has its own AnimatedVisibility, so the hint, the search box, and the chips
        // with the recent row can expand and shrink independently.
        AnimatedVisibility(
            visible = showFull,
            enter = expandVertically(),
            exit = shrinkVertically(),
        ) {
            // simple is fixed to false, so the phone never shows the simple-mode key hint. The
            // kids mode, refreshing and error hints still apply.
            Text(libraryHint(state, simple = false), color = Mute, fontSize = 12.sp)
        }
        AnimatedVisibility(
            visible = keepSearch,
            enter = expandVertically(),
            exit = shrinkVertically(),
        ) {
            Column {
                Spacer(Modifier.height(6.dp))
                OutlinedTextField(
                    value = state.query,
                    onValueChange = vm::setQuery,
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(fontSize = 14.sp),
                    placeholder = { Text("搜索频道") },
                    leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
                    singleLine = true,
                )
            }
        }
        AnimatedVisibility(
            visible = showFull,
            enter = expandVertically(),
            exit = shrinkVertically(),
        ) {
            Column {
                Spacer(Modifier.height(6.dp))
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Categories.filters.forEach { filter ->
                        FilterChip(
                            selected = state.filter == filter,
                            onClick = { vm.setFilter(filter) },
                            label = { Text(filter) },
                            modifier = Modifier.height(32.dp),
                        )
                    }
                }
                if (state.recent.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text("最近观看", color = Mute, fontSize = 12.sp)
                    Spacer(Modifier.height(4.dp))
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(state.recent, key = { it.channelKey }) { channel ->
                            RecentCard(channel, false, { onOpen(channel.channelKey) }) {
                                vm.refreshIcon(channel.channelKey)
                            }
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        if (state.channels.isEmpty()) {
            Text(emptyLibraryText(state), modifier = Modifier.padding(top = 12.dp), color = Mute)
        } else {
            PhoneChannelList(
                state = state,
                listState = listState,
                onOpen = onOpen,
                onFavorite = vm::toggleFavorite,
                onResolve = vm::refreshIcon,
            )
        }
    }
}

/**
 * The ColumnScope receiver lets the list take weight(1f), filling the height below the header.
 * Each row binds the list-level callbacks to its own channelKey.
 */
@Composable
private fun ColumnScope.PhoneChannelList(
    state: LibraryUiState,
    listState: LazyListState,
    onOpen: (String) -> Unit,
    onFavorite: (String) -> Unit,
    onResolve: suspend (String) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.weight(1f),
        state = listState,
        contentPadding = PaddingValues(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(state.channels, key = { it.channelKey }) { channel ->
            ChannelRow(
                channel,
                tv = false,
                onOpen = { onOpen(channel.channelKey) },
                onFavorite = { onFavorite(channel.channelKey) },
                onResolve = { onResolve(channel.channelKey) },
            )
        }
    }
}

/**
 * Fixed-width card for the recently watched row, 220 dp on TV and 168 dp otherwise. The whole
 * surface opens the channel through pressable, and onResolve is forwarded to ChannelLogo along
 * with the key, logo, name and a 36 dp size.
 */
@Composable
internal fun RecentCard(
    channel: LibraryChannel,
    tv: Boolean,
    onOpen: () -> Unit,
    onResolve: suspend () -> Unit,
) {
    val width = if (tv) 220.dp else 168.dp
    Surface(
        modifier = Modifier
            .width(width)
            .focusFrame(tv)
            .pressable(onOpen),
        shape = RoundedCornerShape(14.dp),
        color = Panel,
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            ChannelLogo(
                channel.channelKey,
                channel.logo,
                channel.displayName,
                36.dp,
                onResolve,
            )
            Column(Modifier.padding(start = 10.dp)) {
                Text(
                    channel.displayName,
                    color = Mist,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                )
                QualityBadge(channel.bestQualityLabel)
            }
        }
    }
}

/**
 * Full-width channel row shared by both layouts. programNumber adds a fixed 48 dp column before
 * the logo so names line up. icon replaces the default ChannelLogo, and tail is drawn after the
 * favorite button. The tv flag enlarges padding, logo and text.
 */
@Composable
internal fun ChannelRow(
    channel: LibraryChannel,
    tv: Boolean,
    onOpen: () -> Unit,
    onFavorite: () -> Unit,
    onResolve: suspend () -> Unit,
    programNumber: Int? = null,
    icon: (@Composable () -> Unit)? = null,
    tail: (@Composable () -> Unit)? = null,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .focusFrame(tv)
            .pressable(onOpen),
        shape = RoundedCornerShape(14.dp),
        color = Panel,
    ) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = if (tv) 14.dp else 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (programNumber != null) {
                Text(
                    programNumber.toString(),
                    modifier = Modifier.width(48.dp),
                    color = Amber,
                    fontSize = if (tv) 22.sp else 16.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // When an icon is supplied, onResolve goes unused in this row, since only ChannelLogo
            // receives it.
            if (icon != null) icon() else ChannelLogo(
                channel.channelKey,
                channel.logo,
                channel.displayName,
                if (tv) 52.dp else 44.dp,
                onResolve,
            )
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(
                    channel.displayName,
                    color = Mist,
                    fontSize = if (tv) 20.sp else 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            QualityBadge(channel.bestQualityLabel)
            // Favorite has its own button wired to onFavorite, apart from the surface's onOpen.
            IconButton(onClick = onFavorite) { FavoriteIcon(channel) }
            tail?.invoke()
        }
    }
}
