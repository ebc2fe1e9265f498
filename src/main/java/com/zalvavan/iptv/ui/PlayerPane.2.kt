package com.zalvavan.iptv.ui

import android.content.Context
import android.widget.FrameLayout
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.PlayerView
import com.zalvavan.iptv.PlayerActivity
import com.zalvavan.iptv.model.PlayerUiState
import com.zalvavan.iptv.player.StreamPlayer
import com.zalvavan.iptv.ui.theme.amber

private fun uiStateOf(state: State<PlayerUiState>): PlayerUiState {
    val uiState = state.value
    return uiState
}

private fun <T> createStreamEffect(
    streamPlayer: StreamPlayer,
    vm: PlayerViewModel,
    context: Context,
    shownChannel: MutableState<T>,
    latestChannel: State<T>,
    buffering: MutableState<Boolean>,
    playing: MutableState<Boolean>,
    disposableEffect: DisposableEffectScope,
): DisposableEffectResult {
    streamPlayer.setOnFailed(vm::onPlaybackFailed)
    // These callbacks are registered again each time the effect runs, replacing the earlier ones.
    streamPlayer.setOnReady({ id -> onStreamReady(shownChannel, latestChannel, vm, id) })
    streamPlayer.setOnBuffering({ isBuffering -> buffering.value = isBuffering })
    streamPlayer.setOnPlaying({ isPlaying -> playing.value = isPlaying })
    streamPlayer.setOnRebuffer(vm::onRebuffer)
    val activity = context as? PlayerActivity
    activity?.setStopPlayback(streamPlayer::stop)
    // The stop hook is cleared before release, so the activity cannot call stop on a released
    // player. If the context is not a PlayerActivity, no hook was ever set.
    return disposableEffect.onDispose {
        activity?.setStopPlayback(null)
        streamPlayer.release()
    }
}

private fun <T> onStreamReady(
    shownChannel: MutableState<T>,
    latestChannel: State<T>,
    vm: PlayerViewModel,
    id: String,
) {
    // The shown channel switches only once the new stream is ready, so the old channel stays
    // displayed while the next one loads. It is set before the view model is notified.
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

private fun bumpAndToggleFullscreen(
    onToggleFullscreen: () -> Unit,
    bump: MutableIntState,
) {
    // The counter goes up before every toggle, so each press changes it.
    bump.intValue += 1
    onToggleFullscreen()
}

@Composable
private fun VideoSurface(
    streamPlayer: StreamPlayer,
    modifier: Modifier,
) {
    AndroidView(
        factory = { context -> PlayerView(context).apply {
            layoutParams = FrameLayout.LayoutParams(-1, -1)
            player = streamPlayer.player
            useController = false
            resizeMode = 0
            // The view's own buffering indicator stays off; buffering state comes through
            // setOnBuffering instead.
            setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
            setKeepContentOnPlayerReset(false)
            setShutterBackgroundColor(-16777216)
        } },
        modifier = modifier,
        update = { view -> view.player = streamPlayer.player },
    )
}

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
        // The spinner always shows; the text appears only while caching.
        if (caching) {
            Text(
                text = "缓存中，请等待",
                color = Color.White,
                fontSize = 18.sp,
            )
            Spacer(modifier = Modifier.width(12.dp))
        }
        CircularProgressIndicator(color = amber)
    }
}
