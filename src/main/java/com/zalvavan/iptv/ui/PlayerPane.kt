/*
 * Plays one channel's stream inside Compose and builds the overlays and remote-control handling
 * around it. A single StreamPlayer is remembered for the composition and is started, stopped or
 * re-targeted by effects keyed on the view model's current source, retry counter and cache size.
 * The player's callbacks report buffering, playing and ready events back into local state and the
 * view model. Local flags decide which overlay is open (banner, side menu, channel panel,
 * fullscreen chip, typed digits), and a shared bump counter restarts their auto-hide timers after
 * each interaction. The layout has three branches: a windowed 16:9 picture with a channel list
 * below it, an edge-to-edge picture on TV or in fullscreen, and a message screen when the channel
 * is missing or blocked.
 */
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
import androidx.compose.ui.graphics.toArgb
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
import androidx.media3.ui.AspectRatioFrameLayout
import com.zalvavan.iptv.player.StreamPlayer
import com.zalvavan.iptv.ui.theme.Mist
import com.zalvavan.iptv.ui.theme.Mute
import kotlinx.coroutines.delay
import android.content.Context
import android.widget.FrameLayout
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.PlayerView
import com.zalvavan.iptv.PlayerActivity
import com.zalvavan.iptv.model.PlayerUiState
import com.zalvavan.iptv.ui.theme.Amber
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyRow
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.onFocusChanged
import com.zalvavan.iptv.model.PlayableSource
import com.zalvavan.iptv.model.PlayerChannel
import com.zalvavan.iptv.ui.theme.Blue
import com.zalvavan.iptv.ui.theme.Danger
import com.zalvavan.iptv.ui.theme.Line
import com.zalvavan.iptv.ui.theme.Panel
import com.zalvavan.iptv.ui.theme.PanelHigh

/**
 * Entry composable. The layout is windowed unless `fullscreen` or `tv` is true. `pip` hides every
 * overlay and leaves only the picture. `onOpenMenu` receives the index of the chosen side-menu
 * entry (0 or 1), and its default lambda ignores that index.
 */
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

    // Collected as Compose state, so every new PlayerUiState recomposes the pane and re-evaluates
    // the effects keyed on its fields.
    val state  by vm.state.collectAsState()
    val context = LocalContext.current
    val playerScope = rememberCoroutineScope()
    // Remembered without keys, so one StreamPlayer lives for the whole composition. Its scope
    // comes from rememberCoroutineScope and is cancelled when the pane leaves composition.
    val player = remember {
        StreamPlayer(context, playerScope)
    }
    // Written only by the player's onPlaying callback; it picks the play or pause icon.
    val playing = remember {
        mutableStateOf(false)
    }
    // Starts true so the spinner is visible before the player reports its first buffering state.
    val buffering = remember {
        mutableStateOf(true)
    }
    // Starts equal to `tv`, so on TV the channel banner shows on entry and then auto-hides.
    val banner = remember {
        mutableStateOf(tv)
    }
    // Key of the channel whose picture is actually on screen. It is set only when the player
    // reports ready and stays null until the first ready event.
    val shownChannel = remember {
        mutableStateOf<String?>(null)
    }
    // Read through updated state so the ready callback sees the current channel key, not the one
    // captured when the effect started.
    val latestChannel = rememberUpdatedState(state.channelKey)
    // Opened only through the Enter key in fill mode. It blocks zapping, pauses the banner timer
    // and has its own 5 s auto-close.
    val sourcesOpen = remember {
        mutableStateOf(false)
    }
    // TV side menu. While it is open, Enter passes through to the focused entry and Up/Down do not
    // zap.
    val menuOpen = remember {
        mutableStateOf(false)
    }
    // Non-TV fullscreen channel panel. It always opens and closes together with the chrome flag.
    val leftPanelOpen = remember {
        mutableStateOf(false)
    }
    // Shows the fullscreen-toggle chip in non-TV fill mode.
    val chromeVisible = remember {
        mutableStateOf(false)
    }
    // Channel number being typed on the remote, held as a digit string. Empty means no entry is in
    // progress.
    val digits = remember {
        mutableStateOf("")
    }
    // Interaction counter. It is a key of the auto-hide effects, so each increment cancels their
    // pending delay and starts it again.
    val bump = remember {
        mutableIntStateOf(0)
    }
    // Attached to the root Box, which carries the key handler; focus returns here when no overlay
    // claims it.
    val rootFocus = remember {
        FocusRequester()
    }
    // Attached to the rows of the windowed channel list.
    val rowFocus = remember {
        FocusRequester()
    }
    // Attached to the first side-menu entry so that opening the menu lands focus on it.
    val menuFocus = remember {
        FocusRequester()
    }

    // True selects the edge-to-edge layout; false selects the windowed picture with the list
    // beneath it.
    val fill = fullscreen || tv

    // Wires the player's callbacks and the activity's stop hook; releases the player on dispose.
    DisposableEffect(player) {
        // The key `player` never changes, so this runs once: callbacks are installed on entry and
        // the player is released on dispose.
        createStreamEffect(player, vm, context, shownChannel, latestChannel, buffering, playing, this)
    }

    // On TV, hide the old picture until the newly selected channel is shown.
    val switching = tv && shownChannel.value != null && shownChannel.value != state.channelKey

    // Restarts when the source id, retry counter or cache target changes. The cache target is set
    // before play() so the new stream starts with it. A null current source stops playback
    // instead.
    LaunchedEffect(state.current?.id, state.retry, state.cacheMs) {
        player.setCacheTarget(state.cacheMs)
        val current = state.current
        if (current == null) player.stop() else player.play(current)
    }

    // In fill mode with sources open, focus moves to the channel rows. Otherwise it returns to the
    // root unless the menu is open, because the menu effect owns focus then. requestFocus throws
    // when the requester is not attached to a node, and runCatching absorbs that.
    LaunchedEffect(sourcesOpen.value, fill, state.current?.id) {
        if (sourcesOpen.value && fill) runCatching { rowFocus.requestFocus() } else if (!menuOpen.value) runCatching { rootFocus.requestFocus() }
    }

    // Runs after the menu is composed, so menuFocus is attached to its first entry when focus is
    // requested.
    LaunchedEffect(menuOpen.value) {
        if (menuOpen.value) runCatching { menuFocus.requestFocus() }
    }

    // Entering fill mode closes every overlay so the full picture starts clear. Leaving fill mode
    // changes nothing.
    LaunchedEffect(fill) {
        if (fill) {
            sourcesOpen.value = false
            menuOpen.value = false
            leftPanelOpen.value = false
            chromeVisible.value = false
        }
    }

    // Hides the banner after 3 s, but only while neither sources nor the menu is open. Example: Up
    // at t=0 shows the banner; another Up at t=2 s bumps the counter, so it hides at t=5 s.
    LaunchedEffect(banner.value, bump.intValue, sourcesOpen.value, menuOpen.value) {
        if (banner.value && !sourcesOpen.value && !menuOpen.value) {
            delay(3000L)
            banner.value = false
        }
    }

    // Closes the sources state after 5 s without interaction, in fill mode only.
    LaunchedEffect(sourcesOpen.value, bump.intValue, fill) {
        if (sourcesOpen.value && fill) {
            delay(5000L)
            sourcesOpen.value = false
        }
    }

    // The channel panel and the chip share one 5 s timer and hide together. Taps inside the panel
    // bump the counter and keep both visible.
    LaunchedEffect(leftPanelOpen.value, chromeVisible.value, bump.intValue) {
        if (leftPanelOpen.value || chromeVisible.value) {
            delay(5000L)
            leftPanelOpen.value = false
            chromeVisible.value = false
        }
    }

    // Resolves a typed channel number. `width` is the digit count of the channel count: 120
    // channels gives 3. Typing "1", "2" waits 1.6 s and then opens keys[11]. A third digit skips
    // the wait. Each new digit restarts this effect and the wait. An empty list still gives width
    // 1.
    LaunchedEffect(digits.value, state.channelKeys) {
        if (digits.value.isEmpty()) null else {
            val width = state.channelKeys.size.toString().length.coerceAtLeast(1)
            if (digits.value.length < width) delay(1600L)
            val number = digits.value.toIntOrNull()
            // Channel numbers are 1-based. "0", non-numeric input or a number past the end gives
            // null, and nothing opens.
            val key = if (number == null) null else state.channelKeys.getOrNull(number - 1)
            // Cleared before opening so the banner switches back from the typed digits to the
            // channel's own number and name.
            digits.value = ""
            if (key == null) null else {
                vm.openChannel(key)
                banner.value = true
                sourcesOpen.value = false
                menuOpen.value = false
            }
        }
    }

    // Active only in fill mode, and only when an overlay is open, off TV (where back leaves
    // fullscreen) or in simpleMode. On TV in simpleMode with nothing open, back is consumed and
    // does nothing; otherwise back passes to the next handler.
    BackHandler(
        enabled = fill && (banner.value || sourcesOpen.value || menuOpen.value || leftPanelOpen.value ||
            chromeVisible.value || !tv || state.simpleMode),
    ) {
        // Closes one layer per press, from the top: menu, sources, panel together with the chip,
        // banner, then fullscreen.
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

    // Preview handler, so it sees keys before the focused child does. Only KeyDown is handled;
    // returning true consumes the key and false lets it continue.
    val keyHandler = Modifier.onPreviewKeyEvent { event ->
        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
        val key = event.key
        // Enter and OK checks run in order. On TV with the menu open, the key goes to the focused
        // entry. Next, open sources in fill mode are closed. Next, a TV banner becomes the menu.
        // Otherwise sources open only when `fill` is true.
        if (key == Key.DirectionCenter || key == Key.Enter || key == Key.NumPadEnter) {
            bump.intValue = bump.intValue + 1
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
            if (tv && !menuOpen.value && !sourcesOpen.value) {
                bump.intValue = bump.intValue + 1
                vm.zap(if (key == Key.DirectionDown) 1 else -1)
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

    // A missing or blocked channel replaces the player with the message screen.
    if (!state.missing && !state.blocked) {
        // focusable() lets the Box hold focus, so the preview key handler receives remote keys
        // even when no child is focusable.
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black).focusRequester(rootFocus).focusable().then(keyHandler),
            contentAlignment = Alignment.TopStart,
        ) {
            // Windowed layout: a 16:9 picture with the overlay panel filling the remaining height.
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
                        // The spinner sits over the picture only while the player reports
                        // buffering. Its text appears when a cache target is set.
                        if (!buffering.value) null else BufferWait(
                            state.cacheMs > 0,
                            Modifier.align(Alignment.Center),
                        )
                    }
                    val channel = state.current
                    // The positional false arguments are `tv` and `fullscreen`, so the overlay
                    // shows the vertical list with rowFocus and no channel strip. onInteract is a
                    // no-op because nothing in this layout auto-hides.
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
                // Fill layout: the picture covers the whole pane and the overlays stack on top of
                // it.
                VideoSurface(player, Modifier.fillMaxSize())
                // During a TV channel switch, a black cover hides the previous picture until
                // onStreamReady records the new channel. The cover is not drawn in PiP.
                if (!switching || pip) null else Box(modifier = Modifier.fillMaxSize().background(Color.Black))
                // Only one branch renders. On TV the order is menu, then banner, then a tap
                // target; non-TV shows touch zones. In PiP only the picture and nothing else is
                // drawn.
                if (tv && !pip && menuOpen.value) {
                    SimpleMenu(
                        menuFocus,
                        onOpenMenu ?: {},
                        Modifier.align(Alignment.CenterStart),
                    )
                } else if (tv && !pip && banner.value) {
                    // indexOf returns -1 for a key that is not in the list, which becomes a null
                    // number, so the banner then shows only the name. The detail argument is
                    // always empty here.
                    val index = state.channelKeys.indexOf(state.channelKey)
                    ChannelBanner(
                        if (index < 0) null else index + 1,
                        digits.value,
                        state.channelName,
                        "",
                        Modifier.align(Alignment.BottomStart),
                    )
                } else if (tv && !pip) {
                    // A full-screen tap target on TV that opens the side menu.
                    Box(
                        modifier = Modifier.fillMaxSize().pressable {
                            bump.intValue = bump.intValue + 1
                            menuOpen.value = true
                        },
                    )
                } else if (!tv && !pip) {
                    // Two tap zones split the width 28/72. On a 1000 px wide pane, the left 280 px
                    // opens the channel panel and the chip, and the rest shows only the chip.
                    Row(
                        modifier = Modifier.fillMaxSize(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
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
                    // Drawn over the tap zones at the start edge. Its onInteract bumps the counter
                    // so browsing keeps it open.
                    if (leftPanelOpen.value) {
                        LandscapeChannelPanel(
                            vm,
                            state.channels,
                            state.channelKey,
                            state.channelName,
                            { bump.intValue = bump.intValue + 1 },
                            Modifier.align(Alignment.CenterStart).fillMaxHeight().width(280.dp),
                        )
                    }
                    // Requires the callback. Tapping the chip toggles fullscreen and then bumps
                    // the timer.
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
                            color = Color(0xCC10141A),
                        ) {
                            Text(
                                "横版观看",
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
                                color = Mist,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    }
                }
                // Drawn last so it sits above every fill-mode overlay; it is hidden in PiP.
                if (buffering.value && !pip) BufferWait(
                    state.cacheMs > 0,
                    Modifier.align(Alignment.Center),
                )
            }
        }
    } else {
        // Message screen. The text depends on whether the channel is blocked or missing from the
        // list.
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = if (state.blocked) "儿童模式下不能播放这个频道" else "这个频道已经不在列表里",
                color = Mist,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
            )
            // Only the blocked case lists the channels that may play, and tapping one opens it
            // through the view model.
            if (state.blocked) {
                Text(
                    "只能播放已规定的频道。",
                    modifier = Modifier.padding(top = 8.dp, bottom = 12.dp),
                    color = Mute,
                )
                // weight with fill=false lets the list shrink to its content but never push the
                // back button off screen.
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
                            color = Mist,
                        )
                    }
                }
            }
            TextButton(onClick = onBack) { Text("返回") }
        }
    }
}

/**
 * Reads the current value out of a State holder.
 */
private fun uiStateOf(state: State<PlayerUiState>): PlayerUiState = state.value

/**
 * Installs all five player callbacks. It also gives PlayerActivity a stop hook, but only when the
 * composition's context is that activity itself. On dispose the hook is cleared before release(),
 * so the activity cannot call a released player.
 */
private fun createStreamEffect(
    streamPlayer: StreamPlayer,
    vm: PlayerViewModel,
    context: Context,
    shownChannel: MutableState<String?>,
    latestChannel: State<String?>,
    buffering: MutableState<Boolean>,
    playing: MutableState<Boolean>,
    effectScope: DisposableEffectScope,
): DisposableEffectResult {
    streamPlayer.onFailed = vm::onPlaybackFailed
    // Ready events go through onStreamReady so the shown channel is recorded before the view model
    // hears of it.
    streamPlayer.onReady = { id -> onStreamReady(shownChannel, latestChannel, vm, id) }
    streamPlayer.onBuffering = { isBuffering -> buffering.value = isBuffering }
    streamPlayer.onPlaying = { isPlaying -> playing.value = isPlaying }
    streamPlayer.onRebuffer = vm::onRebuffer
    val activity = context as? PlayerActivity
    activity?.stopPlayback = streamPlayer::stop
    return effectScope.onDispose {
        activity?.stopPlayback = null
        streamPlayer.release()
    }
}

/**
 * Copies the channel key current at the time of the callback into shownChannel. This ends the TV
 * switching cover. It then passes the ready source id to the view model.
 */
private fun onStreamReady(
    shownChannel: MutableState<String?>,
    latestChannel: State<String?>,
    vm: PlayerViewModel,
    id: String,
) {
    shownChannel.value = latestChannel.value
    vm.onPlaybackReady(id)
}

// Back closes the topmost open overlay; with nothing open it leaves fullscreen (not on TV).
private fun handleBackPress(
    tv: Boolean,
    onToggleFullscreen: (() -> Unit)?,
    menuOpen: MutableState<Boolean>,
    sourcesOpen: MutableState<Boolean>,
    leftPanelOpen: MutableState<Boolean>,
    chromeVisible: MutableState<Boolean>,
    banner: MutableState<Boolean>,
) {
    // Unlike the BackHandler block, this closes the panel and the chip on separate presses, and it
    // leaves fullscreen only when a callback exists.
    if (menuOpen.value) {
        menuOpen.value = false
    } else if (sourcesOpen.value) {
        sourcesOpen.value = false
    } else if (leftPanelOpen.value) {
        leftPanelOpen.value = false
    } else if (chromeVisible.value) {
        chromeVisible.value = false
    } else if (banner.value) {
        banner.value = false
    } else if (!tv && onToggleFullscreen != null) {
        onToggleFullscreen()
    }
}

/**
 * Bumps first, so the auto-hide timers restart, and then toggles fullscreen.
 */
private fun bumpAndToggleFullscreen(
    onToggleFullscreen: () -> Unit,
    bump: MutableIntState,
) {
    bump.intValue += 1
    onToggleFullscreen()
}

@Composable
private fun VideoSurface(
    streamPlayer: StreamPlayer,
    modifier: Modifier,
) {
    // The factory builds the media3 PlayerView once. update rebinds `player` on each
    // recomposition, so the view always shows the StreamPlayer's current player.
    AndroidView(
        factory = { context -> PlayerView(context).apply {
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            player = streamPlayer.player
            // No built-in controls; the Compose overlays provide them. RESIZE_MODE_FIT keeps the
            // aspect ratio and letterboxes the picture.
            useController = false
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            // The view's own buffering indicator stays off; buffering state comes through
            // onBuffering instead.
            setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
            // The last frame is not kept across a player reset, so the black shutter shows until
            // the next stream renders.
            setKeepContentOnPlayerReset(false)
            setShutterBackgroundColor(Color.Black.toArgb())
        } },
        modifier = modifier,
        update = { view -> view.player = streamPlayer.player },
    )
}

/**
 * Spinner row. When `caching` is true, a text message comes first and is separated from the
 * spinner by a 12 dp gap.
 */
@Composable
private fun BufferWait(
    caching: Boolean,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (caching) {
            Text(
                text = "缓存中，请等待",
                color = Color.White,
                fontSize = 18.sp,
            )
            Spacer(modifier = Modifier.width(12.dp))
        }
        CircularProgressIndicator(color = Amber)
    }
}

/**
 * Windowed control panel: title and favourite, status line, transport buttons, then either the
 * horizontal strip or the vertical channel list. The `listState` is shared by both lists, and only
 * one list is composed at a time because their conditions on `fullscreen` exclude each other.
 */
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
    val listState = rememberLazyListState()
    val context = LocalContext.current

    // Keep the active channel in view whenever it changes
    LaunchedEffect(channelKey) {
        val idx = channels.indexOfFirst { it.key == channelKey }
        if (idx >= 0) listState.animateScrollToItem(idx)
    }

    // A tap anywhere on the panel counts as interaction.
    Column(
        modifier
            .background(Color(0xCC10141A))
            .pressable(onInteract)
            .padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { BackIcon() }

            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(name, fontWeight = FontWeight.Bold, fontSize = if (tv) 28.sp else 20.sp, color = Mist)
                Text(
                    text = current?.qualityLabel ?: "没有可播地址",
                    fontSize = 12.sp, color = Mute,
                )
            }

            IconButton(onClick = vm::toggleFavorite) {
                Icon(
                    if (favorite) Icons.Default.Star else Icons.Default.StarBorder,
                    contentDescription = "收藏",
                    tint = if (favorite) Amber else Mist,
                )
            }
        }

        when {
            // `when` takes the first match, so a failure message hides the connecting text. When
            // every source has failed one message shows; while other sources remain, another
            // shows.
            current?.failed == true -> Text(
                text = if (sources.all { s -> s.failed }) "当前频道暂时无法播放" else "正在尝试下一个地址",
                color = Danger, fontSize = 13.sp,
            )
            buffering -> Text("正在连接…", color = Mute, fontSize = 13.sp)
        }

        if (tv) {
            Text(
                text = "上/下换台，确定键打开菜单",
                modifier = Modifier.padding(top = 4.dp),
                color = Mute, fontSize = 12.sp,
            )
        }

        // Each transport button reports the interaction before acting. Previous and next zap by -1
        // and +1.
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { onInteract(); vm.zap(-1) }) { PreviousIcon() }
            IconButton(onClick = { onInteract(); onToggle() }) {
                Icon(
                    if (playing) Icons.Default.Pause else Icons.Default.PlayArrow,
                    contentDescription = "暂停或播放",
                    tint = Mist,
                )
            }
            IconButton(onClick = { onInteract(); vm.zap(1) }) { NextIcon() }
            if (!tv && onToggleFullscreen != null) {
                IconButton(onClick = { onInteract(); onToggleFullscreen() }) {
                    Icon(
                        if (fullscreen) Icons.Default.FullscreenExit else Icons.Default.Fullscreen,
                        contentDescription = if (fullscreen) "退出全屏" else "全屏",
                        tint = Mist,
                    )
                }
            }
            // The PiP button appears only off TV and only when the context is PlayerActivity,
            // which provides enterPip.
            if (!tv && context is PlayerActivity) {
                IconButton(onClick = { context.enterPip() }) { PipIcon() }
            }
            Spacer(Modifier.weight(1f))
        }

        // The horizontal strip appears in fullscreen only and needs more than one channel.
        if (fullscreen && channels.size > 1) {
            Text(text = "频道", modifier = Modifier.padding(top = 4.dp), color = Mute, fontSize = 12.sp)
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

        // With no channels, a message replaces both lists. Otherwise the windowed list attaches
        // rowFocus to each of its rows.
        if (channels.isEmpty()) {
            Text("还没有频道。", modifier = Modifier.padding(top = 12.dp), color = Mute)
        } else if (!fullscreen) {
            LazyColumn(
                modifier = Modifier.weight(1f),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                items(channels, key = { it.key }) { channel ->
                    ChannelItem(channel, channelKey, tv, onInteract, vm, rowFocus)
                }
            }
        }
    }
}

/**
 * One channel row. The background goes by focus first, then the active channel, then the default.
 * The border and the text turn Blue for the active key.
 */
@Composable
private fun ChannelItem(
    channel: PlayerChannel,
    activeKey: String,
    tv: Boolean,
    onInteract: () -> Unit,
    vm: PlayerViewModel,
    rowFocus: FocusRequester? = null,
) {
    val activeBg = Color(0x266AA0FF)
    val hoverBg = Color(0x146AA0FF)
    val inactiveBg = Color(0x08FFFFFF)
    val borderColor = if (channel.key == activeKey) Blue else Line

    var focused by remember { mutableStateOf(false) }
    val focusModifier = if (rowFocus != null) Modifier.focusRequester(rowFocus) else Modifier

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
                if (f.isFocused) onInteract()
            }
            .background(bg)
            .border(1.dp, borderColor, MaterialTheme.shapes.medium)
            .clickable {
                // The click reports the interaction before openChannel runs.
                onInteract()
                vm.openChannel(channel.key)
            }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = channel.name,
            modifier = Modifier.weight(1f),
            color = if (channel.key == activeKey) Blue else Mist,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Normal,
            maxLines = 1,
        )
        if (channel.tag != null) {
            Spacer(Modifier.width(8.dp))
            Text(text = channel.tag, color = Mute, fontSize = 11.sp)
        }
    }
}

/**
 * Side panel for non-TV fullscreen. Its rows use the non-TV style, take no focus requester and
 * open channels through the view model.
 */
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

    LaunchedEffect(channelKey) {
        val idx = channels.indexOfFirst { it.key == channelKey }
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
            Text(text = "频道", color = Amber, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(
                text = name,
                color = Mute,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 4.dp, bottom = 10.dp)
            )
            LazyColumn(
                state = listState,
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                items(channels, key = { it.key }) { channel ->
                    ChannelItem(channel, channelKey, false, onInteract, vm)
                }
            }
        }
    }
}

// Channel banner: shows the typed digits while entering a channel,
// otherwise the channel's number, name and detail.

@Composable
private fun ChannelBanner(
    number: Int?,
    digits: String,
    name: String,
    detail: String,
    modifier: Modifier,
) = Surface(
    modifier = modifier.padding(28.dp),
    shape = RoundedCornerShape(16.dp),
    color = Color(0xCC10141A),
) {
    // A single column so that either the typed number or the channel details fill the banner.
    Column(
        modifier = Modifier.padding(horizontal = 22.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // While digits are being typed, they replace the number, name and detail entirely.
        if (digits.isNotEmpty()) {
            Text(
                "节目 $digits",
                color = Amber,
                fontSize = 36.sp,
                fontWeight = FontWeight.Bold,
            )
        } else {
            if (number != null) {
                Text(
                    number.toString(),
                    color = Amber,
                    fontSize = 36.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Text(
                name,
                color = Mist,
                fontSize = 24.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The detail line is skipped when blank.
            if (detail.isNotBlank()) {
                Text(detail, color = Mute, fontSize = 14.sp)
            }
        }
    }
}

// Side menu: a narrow panel with a title and the selectable entries; reports the chosen index.

@Composable
private fun SimpleMenu(firstFocus: FocusRequester, onSelect: (Int) -> Unit, modifier: Modifier) {
    // A full-height panel 220 dp wide on the start edge.
    Surface(modifier.fillMaxHeight().width(220.dp), color = Panel) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 28.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Text("菜单", color = Amber, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))
            // Two fixed entries. Their index, 0 or 1, is what onSelect receives.
            listOf(0 to "频道", 1 to "设置").forEach { (i, label) ->
                val shape = RoundedCornerShape(12.dp)
                val modifier = Modifier
                    .fillMaxWidth()
                    .then(if (i == 0) Modifier.focusRequester(firstFocus) else Modifier)
                    .focusFrame(true)
                // remember keyed on onSelect and the index reuses the same click lambda across
                // recompositions until onSelect changes.
                val click = remember(onSelect, i) { { onSelect(i) } }
                Surface(modifier.pressable(click), shape = shape, color = PanelHigh) {
                    Text(label, modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp))
                }
            }
        }
    }
}
