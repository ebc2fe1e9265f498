package com.zalvavan.iptv

import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.view.OrientationEventListener
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalvavan.iptv.ui.PlayerPane
import com.zalvavan.iptv.ui.PlayerViewModel
import com.zalvavan.iptv.ui.TvSimpleMenu
import com.zalvavan.iptv.ui.theme.ZalvaVanTheme

/**
 * Channel player activity. Compose drives the UI; playback is stopped
 * when the activity stops, unless it is in Picture-in-Picture.
 *
 * Picture-in-Picture: phone-only. Entered via [enterPip], which is also
 * called on user-leave-hint. TV devices never enter PiP.
 */
class PlayerActivity : ComponentActivity() {

    /**
     * Stop accessor. Set by the player UI and invoked when the activity
     * stops outside PiP, so playback doesn't continue once the user
     * can't see it.
     */
    var stopPlayback: (() -> Unit)? = null

    /** Compose-observable: true while in Picture-in-Picture. */
    internal var pip by mutableStateOf(false)
        private set

    /** true = immersive (rotated) edge-to-edge; false = portrait non-fullscreen. */
    internal var edgeToEdge by mutableStateOf(false)
        private set

    /** Portrait locked by [exitFullscreen]; released once the device is held upright. */
    private var pinPortrait = false

    private var orientationWatcher: OrientationEventListener? = null

    /** Set true between [enterPip] and the actual PiP transition. Suppresses
     *  [onStop] teardown so the player keeps running in PiP. */
    private var enteringPip: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Full-screen player, no system chrome.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val channelKey = intent.getStringExtra(EXTRA_CHANNEL)
        // A missing or blank channel key leaves nothing to play, so the activity closes.
        if (channelKey.isNullOrBlank()) {
            finish()
            return
        }

        orientationWatcher = object : OrientationEventListener(this) {
            override fun onOrientationChanged(orientation: Int) {
                // ORIENTATION_UNKNOWN is reported when the device lies flat, and it must not
                // release the lock.
                if (!pinPortrait || orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return
                // Orientation is in degrees, 0 meaning upright. Anything within 45° of upright
                // counts: 30 or 330 release the lock, while 90 or 270 do not.
                val nearPortrait = orientation <= 45 || orientation >= 315
                if (!nearPortrait) return
                // Device is upright: release the portrait lock back to the sensor.
                pinPortrait = false
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }

        val app = application as IptvApp
        val isTv = isTelevisionDevice()
        // TV is always landscape: start immersive edge-to-edge without orientation change.
        edgeToEdge = isTv || resources.configuration.orientation ==
            Configuration.ORIENTATION_LANDSCAPE
        if (edgeToEdge) applySystemBars(true)
        setContent {
            ZalvaVanTheme {
                val vm: PlayerViewModel = viewModel(
                    factory = PlayerViewModel.factory(app, channelKey),
                )
                PlayerPane(
                    vm = vm,
                    // TV is always treated as fullscreen landscape: no toggle button there.
                    tv = isTv,
                    pip = pip,
                    fullscreen = edgeToEdge,
                    onToggleFullscreen = if (isTv) null else ::toggleFullscreen,
                    onBack = { finish() },
                    // TV 播放中菜单键选项：切到对应标签后返回主界面。
                    onOpenMenu = { tab ->
                        TvSimpleMenu.open(tab)
                        finish()
                    },
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The watcher is null only if onCreate returned early for a missing channel key.
        val listener = orientationWatcher ?: return
        if (!isTelevisionDevice() && listener.canDetectOrientation()) {
            listener.enable()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Hidden bars can come back while focus is elsewhere, so they are hidden again whenever
        // focus returns in edge-to-edge mode.
        if (hasFocus && edgeToEdge) applySystemBars(true)
    }

    override fun onStop() {
        // Don't tear down the player while we're in PiP mode — the user is
        // still watching, just in a tiny window. Also skip when the
        // enterPip transition is in flight (the brief onStop window
        // before onPictureInPictureModeChanged).
        if (!inPip() && !enteringPip) stopPlayback?.invoke()
        // Paired with enable() in onStart, so the sensor is not watched while stopped.
        orientationWatcher?.disable()
        super.onStop()
    }

    /* ---------------- fullscreen ---------------- */

    fun toggleFullscreen() = if (edgeToEdge) exitFullscreen() else enterFullscreen()

    // Phone fullscreen = edge-to-edge + rotate to landscape. No-op on TV
    // (fullscreen is implicitly always on there).
    fun enterFullscreen() {
        if (isTelevisionDevice()) return
        // User explicitly chose landscape — drop the portrait lock
        pinPortrait = false
        edgeToEdge = true
        // SENSOR_LANDSCAPE allows either landscape rotation, unlike a fixed LANDSCAPE.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        applySystemBars(true)
    }

    fun exitFullscreen() {
        if (isTelevisionDevice()) return
        edgeToEdge = false
        pinPortrait = true
        // Forcing PORTRAIT would keep the screen portrait forever, so the watcher releases it to
        // the sensor once the device is upright. After that, a later landscape turn re-enters
        // fullscreen through onConfigurationChanged.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        applySystemBars(false)
    }

    private fun applySystemBars(hideBars: Boolean) {
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        if (hideBars) {
            insetsController.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            insetsController.hide(WindowInsetsCompat.Type.systemBars())
            // Cutout mode needs API 28. SHORT_EDGES lets the video extend into the display cutout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                window.attributes = window.attributes.apply {
                    layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
            }
        } else {
            insetsController.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    /* ---------------- PiP lifecycle hooks (phone only) ---------------- */

    /**
     * Enters PiP on phones (API 26+). Sets `enteringPip` so onStop
     * doesn't tear down the player while the transition is in flight.
     */
    fun enterPip() {
        // PictureInPictureParams needs API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        if (isTelevisionDevice()) return
        if (inPip()) return
        // Set before the request because onStop can run before onPictureInPictureModeChanged
        // reports the transition.
        enteringPip = true
        val params = PictureInPictureParams.Builder()
            .setAspectRatio(Rational(16, 9))
            .build()
        // Returns false when the system refuses PiP. No mode-change callback clears the flag then.
        if (!enterPictureInPictureMode(params)) {
            // PiP refused — clear the flag so onStop tears down normally.
            enteringPip = false
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (isTelevisionDevice()) return
        // Auto-enter PiP when the user leaves the activity.
        if (!inPip()) enterPip()
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration,
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // The PiP transition has finished either way.
        enteringPip = false
        pip = isInPictureInPictureMode
        // Lifecycle CREATED means the activity is already stopped, so leaving PiP here is the PiP
        // window being dismissed. Expanding PiP back to full screen arrives while STARTED or
        // RESUMED and keeps playing.
        if (!isInPictureInPictureMode && lifecycle.currentState == Lifecycle.State.CREATED) {
            // User tapped close in PiP overlay → tear down.
            stopPlayback?.invoke()
            finish()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (isTelevisionDevice()) return
        // While portrait is pinned, a landscape configuration must not re-enter fullscreen. In
        // PiP, window configuration changes must not toggle the system bars.
        if (pinPortrait || inPip()) return
        val wantLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
        edgeToEdge = wantLandscape
        applySystemBars(wantLandscape)
    }

    /**
     * isInPictureInPictureMode exists only from API 24. Earlier devices are always treated as not
     * in PiP.
     */
    private fun inPip(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
            isInPictureInPictureMode

    companion object {
        private const val EXTRA_CHANNEL = "channel_key"

        fun intent(context: Context, channelKey: String): Intent =
            Intent(context, PlayerActivity::class.java)
                .putExtra(EXTRA_CHANNEL, channelKey)
    }
}
