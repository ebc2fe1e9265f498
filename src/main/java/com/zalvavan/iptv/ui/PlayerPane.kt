package com.zalvavan.iptv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvavan.iptv.player.StreamPlayer
import com.zalvavan.iptv.ui.theme.mist
import com.zalvavan.iptv.ui.theme.mute
import kotlinx.coroutines.delay

@Composable
fun PlayerPane(
    vm: PlayerViewModel,
    tv: Boolean,
    pip: Boolean,
    fullscreen: Boolean,
    onToggleFullscreen: (() -> Unit)?,
    onBack: () -> Unit,
    onOpenMenu: ((Int) -> Unit)? = { index -> }
) {

    val state  by vm.state.collectAsState()
    val context = LocalContext.current
    val playerScope = rememberCoroutineScope()
    val player = remember {
        StreamPlayer(context, playerScope)
    }
    val playing = remember {
        mutableStateOf(false)
    }
    val buffering = remember {
        mutableStateOf(true)
    }
    val banner = remember {
        mutableStateOf(tv)
    }
    val shownChannel = remember {
        mutableStateOf(null as String?)
    }
    // Read through updated state so the dispose block sees the current channel key, not the one
    // captured when the effect started.
    val latestChannel = rememberUpdatedState(state.channelKey)
    val sourcesOpen = remember {
        mutableStateOf(false)
    }
    val menuOpen = remember {
        mutableStateOf(false)
    }
    val leftPanelOpen = remember {
        mutableStateOf(false)
    }
    val chromeVisible = remember {
        mutableStateOf(false)
    }
    val digits = remember {
        mutableStateOf("")
    }
    val bump = remember {
        mutableIntStateOf(0)
    }
    val rootFocus = remember {
        FocusRequester()
    }
    val rowFocus = remember {
        FocusRequester()
    }
    val menuFocus = remember {
        FocusRequester()
    }

    val fill = fullscreen || tv

    // The player is released on dispose unless the channel last shown is still the selected one;
    // in that case it is left running.
    DisposableEffect(player) {
        onDispose {
            val channel = shownChannel.value
            if (channel != null && latestChannel.value == channel) null else player.release()
        }
    }

    // On TV, hide the old picture until the newly selected channel is shown.
    val switching = tv && shownChannel.value != null && shownChannel.value != state.channelKey

    // Reruns on a new channel, a retry bump or a cache change. The cache target is set before play
    // so the new stream starts with it; no current channel means stop.
    LaunchedEffect(state.current?.id, state.retry, state.cacheMs) {
        player.setCacheTarget(state.cacheMs)
        val current = state.current
        if (current == null) player.stop() else player.play(current)
    }

    LaunchedEffect(sourcesOpen.value, fill, state.current?.id) {
        // requestFocus throws if the requester is not attached yet, hence runCatching. The root
        // takes focus back only when the menu is not holding it.
        if (sourcesOpen.value && fill) runCatching { rowFocus.requestFocus() } else if (!menuOpen.value) runCatching { rootFocus.requestFocus() } else null
    }

    LaunchedEffect(menuOpen.value) {
        if (menuOpen.value) runCatching { menuFocus.requestFocus() } else null
    }

    // Entering fullscreen or TV layout closes every overlay left open from the windowed layout.
    LaunchedEffect(fill) {
        if (fill) {
            sourcesOpen.value = false
            menuOpen.value = false
            leftPanelOpen.value = false
            chromeVisible.value = false
        }
    }

    // The banner hides after 3 s; any key press bumps the counter and restarts the wait. It stays
    // up while the source row or menu is open.
    LaunchedEffect(banner.value, bump.intValue, sourcesOpen.value, menuOpen.value) {
        if (banner.value && !sourcesOpen.value && !menuOpen.value) {
            delay(3000L)
            banner.value = false
        } else null
    }

    // The source row closes after 5 s without a key press, and only in the filled layout.
    LaunchedEffect(sourcesOpen.value, bump.intValue, fill) {
        if (sourcesOpen.value && fill) {
            delay(5000L)
            sourcesOpen.value = false
        } else null
    }

    // The left panel and the chrome hide together after 5 s idle.
    LaunchedEffect(leftPanelOpen.value, chromeVisible.value, bump.intValue) {
        if (leftPanelOpen.value || chromeVisible.value) {
            delay(5000L)
            leftPanelOpen.value = false
            chromeVisible.value = false
        } else null
    }

    // Channel number entry. The width is the digit count of the channel total, so with 250
    // channels "12" waits 1.6 s for a third digit while "125" jumps at once. Each new digit
    // restarts this effect and its wait.
    LaunchedEffect(digits.value, state.channelKeys) {
        if (digits.value.isEmpty()) null else {
            val width = state.channelKeys.size.toString().length.coerceAtLeast(1)
            if (digits.value.length < width) delay(1600L)
            val number = digits.value.toIntOrNull()
            // Numbers are 1-based; "0" or a number past the list gives no key, and the digits are
            // simply cleared.
            val key = if (number == null) null else state.channelKeys.getOrNull(number - 1)
            // Clearing the digits restarts this effect, but nothing below suspends, so the channel
            // switch still completes.
            digits.value = ""
            if (key == null) null else {
                vm.openChannel(key)
                banner.value = true
                sourcesOpen.value = false
                menuOpen.value = false
            }
        }
    }

    // Active only in the filled layout. Back closes the innermost layer first: menu, source row,
    // panels, banner, then on phones leaves fullscreen. On TV in simple mode with nothing open,
    // back is consumed here and does nothing.
    BackHandler(
        enabled = fill && (banner.value || sourcesOpen.value || menuOpen.value || leftPanelOpen.value ||
            chromeVisible.value || !tv || state.simpleMode),
    ) {
        if (menuOpen.value) {
            menuOpen.value = false
        } else if (sourcesOpen.value) {
            sourcesOpen.value = false
        } else if (leftPanelOpen.value || chromeVisible.value) {
            leftPanelOpen.value = false
            chromeVisible.value = false
        } else if (banner.value) {
            banner.value = false
        } else if (!tv) {
            onToggleFullscreen?.invoke()
        }
    }

    val keys = Modifier.onPreviewKeyEvent { event ->
        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
        val key = event.key
        if (key == Key.DirectionCenter || key == Key.Enter || key == Key.NumPadEnter) {
            bump.intValue = bump.intValue + 1
            // With the TV menu open, returning false lets Enter reach the focused menu item.
            if (tv && menuOpen.value) {
                false
            } else if (sourcesOpen.value && fill) {
                sourcesOpen.value = false
                true
            } else if (tv && banner.value) {
                banner.value = false
                menuOpen.value = true
                digits.value = ""
                true
            } else {
                // Outside the filled layout the source row is never opened.
                sourcesOpen.value = fill
                menuOpen.value = false
                true
            }
        } else if (key == Key.Back) {
            if (sourcesOpen.value && fill) {
                bump.intValue = bump.intValue + 1
                sourcesOpen.value = false
                true
            } else if (tv && digits.value.isNotEmpty()) {
                bump.intValue = bump.intValue + 1
                digits.value = digits.value.dropLast(1)
                true
            } else false
        } else if (key == Key.DirectionUp || key == Key.DirectionDown) {
            // Up and down change channel only when no menu or source row has focus; Down steps
            // forward.
            if (tv && !menuOpen.value && !sourcesOpen.value) {
                bump.intValue = bump.intValue + 1
                vm.channelStep(key == Key.DirectionDown)
                banner.value = true
                digits.value = ""
                true
            } else false
        } else if (key == Key.MediaPlayPause) {
            player.toggle()
            true
        } else if (tv && event.utf16CodePoint in 48..57) {
            bump.intValue = bump.intValue + 1
            digits.value += Char(event.utf16CodePoint)
            banner.value = true
            menuOpen.value = false
            true
        } else false
    }

    // A missing or child-blocked channel gets a message screen instead of a player.
    if (!state.missing && !state.blocked) {
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black).focusRequester(rootFocus).focusable().then(other = keys),
            contentAlignment = Alignment.TopStart,
        ) {
            if (!fill) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(ratio = 16f / 9f)
                            .background(Color.Black),
                    ) {
                        VideoSurface(player, Modifier.fillMaxSize())
                        if (!buffering.value) null else BufferWait(
                            state.cacheMs > 0,
                            Modifier.align(Alignment.Center),
                        )
                    }
                    val channel = state.current
                    Overlay(
                        Modifier.weight(1f),
                        vm,
                        state.channelName,
                        state.favorite,
                        channel,
                        state.sources,
                        state.channels,
                        state.channelKey,
                        playing.value,
                        buffering.value,
                        false,
                        onBack,
                        { player.toggle() },
                        {},
                        onToggleFullscreen,
                        false,
                        rowFocus,
                    )
                }
            } else {
                VideoSurface(player, Modifier.fillMaxSize())
                // While a TV channel switch is in progress, black covers the previous picture;
                // picture-in-picture keeps the video visible.
                if (!switching || pip) null else Box(modifier = Modifier.fillMaxSize().background(Color.Black))
                if (tv && !pip && menuOpen.value) {
                    SimpleMenu(
                        menuFocus,
                        onOpenMenu,
                        Modifier.align(Alignment.CenterStart),
                    )
                } else if (tv && !pip && banner.value) {
                    // The banner shows a 1-based number, or none if the key is not in the list.
                    val index = state.channelKeys.indexOf(state.channelKey)
                    ChannelBanner(
                        if (index < 0) null else index + 1,
                        digits.value,
                        state.channelName,
                        "",
                        Modifier.align(Alignment.BottomStart),
                    )
                } else if (tv && !pip) {
                    // A transparent layer so a tap anywhere on the TV picture opens the menu.
                    Box(
                        modifier = Modifier.fillMaxSize().pressable {
                            bump.intValue = bump.intValue + 1
                            menuOpen.value = true
                        },
                    )
                } else if (!tv && !pip) {
                    Row(
                        modifier = Modifier.fillMaxSize(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Tapping the left 28 % opens the channel panel and the chrome; the right
                        // 72 % shows only the chrome.
                        Box(
                            modifier = Modifier.fillMaxHeight().weight(0.28f).pressable {
                                bump.intValue = bump.intValue + 1
                                leftPanelOpen.value = true
                                chromeVisible.value = true
                            },
                        )
                        Box(
                            modifier = Modifier.fillMaxHeight().weight(0.72f).pressable {
                                bump.intValue = bump.intValue + 1
                                chromeVisible.value = true
                            },
                        )
                    }
                    if (leftPanelOpen.value) {
                        LandscapeChannelPanel(
                            vm,
                            state.channels,
                            state.channelKey,
                            state.channelName,
                            { bump.intValue = bump.intValue + 1 },
                            Modifier.align(alignment = Alignment.CenterStart).fillMaxHeight().width(width = 280.dp),
                        )
                    }
                    if (chromeVisible.value && onToggleFullscreen != null) {
                        Surface(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(top = 20.dp, end = 16.dp)
                                .pressable {
                                    onToggleFullscreen()
                                    bump.intValue = bump.intValue + 1
                                },
                            shape = RoundedCornerShape(20.dp),
                            color = Color(3423605786L),
                        ) {
                            Text(
                                "横版观看",
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
                                color = mist,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    }
                } else null
                // No buffering indicator in picture-in-picture.
                if (!buffering.value || pip) null else BufferWait(
                    state.cacheMs > 0,
                    Modifier.align(alignment = Alignment.Center),
                )
            }
        }
    } else {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = if (state.blocked) "儿童模式下不能播放这个频道" else "这个频道已经不在列表里",
                color = mist,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
            )
            if (state.blocked) {
                Text(
                    "只能播放已规定的频道。",
                    modifier = Modifier.padding(top = 8.dp, bottom = 12.dp),
                    color = mute,
                )
                LazyColumn(
                    modifier = Modifier.weight(1f, fill = false),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    items(state.channels, key = { it.key }) { channel ->
                        Text(
                            text = channel.name,
                            modifier = Modifier
                                .fillMaxWidth()
                                .pressable { vm.openChannel(channel.key) }
                                .padding(vertical = if (tv) 10.dp else 6.dp),
                            color = mist,
                        )
                    }
                }
            }
            TextButton(onClick = onBack) { Text("返回") }
        }
    }
}
