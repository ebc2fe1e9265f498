/*
 * Drives PlayerActivity end to end under Robolectric. PlayerInput puts channel and source rows
 * into the app database and builds a WAV that a LocalServer serves. Each test opens the activity
 * and watches the view model state, the screen texts, the settings flows and the server's request
 * log. Settings are cleared before each test. After each test, every opened controller is wound
 * down, the server is closed and TvSimpleMenu's shared state is reset. Tests call startDone before
 * put so the app's start work does not probe the new rows.
 */
package com.zalvavan.iptv

import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.zalvavan.iptv.data.ChannelEntity
import com.zalvavan.iptv.data.SourceEntity
import com.zalvavan.iptv.data.settingsDataStore
import com.zalvavan.iptv.ui.PlayerViewModel
import com.zalvavan.iptv.ui.TvSimpleMenu
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import com.zalvavan.iptv.PlayerInput.channel
import com.zalvavan.iptv.PlayerInput.put
import com.zalvavan.iptv.PlayerInput.source
import com.zalvavan.iptv.PlayerInput.startDone
import com.zalvavan.iptv.PlayerInput.wav
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Input for the player tests: a playable file, channel and source rows, and the end of the app's start. */
internal object PlayerInput {
    /** A 0.25 s mono 8 kHz 16-bit PCM WAV file, which ExoPlayer's WAV extractor reads. */
    fun wav(): ByteArray {
        // 4 000 data bytes at 16 000 bytes per second (8 000 Hz times 2 bytes) last 0.25 s.
        val data = 4000
        // 44 bytes is the RIFF/WAVE header for a plain PCM file, and WAV fields are little-endian.
        return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN).apply {
            // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the
            // data.
            put("RIFF".toByteArray()); putInt(36 + data); put("WAVE".toByteArray())
            // A 16-byte fmt chunk: format 1 (PCM), 1 channel, 8 000 Hz, and a byte rate of 16 000.
            put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1); putInt(8000); putInt(16000)
            // Block align of 2 bytes, with 16 bits per sample.
            putShort(2); putShort(16)
            put("data".toByteArray()); putInt(data)
        }.array()
    }

    /** Waits for the app's start work, which would otherwise probe the rows a test puts in. */
    fun startDone() = runBlocking {
        // Joins only the children that exist at this moment, for 60 s at most; work started after
        // this is not waited for.
        withTimeout(60_000) { app.container.scope.coroutineContext.job.children.toList().joinAll() }
    }

    fun channel(key: String, name: String) = ChannelEntity(key, name, "央视", null, false, null, 0)

    /**
     * The label defaults to the rank as text; ua and referer are stored on the row, and the first
     * player test checks that they go out as request headers.
     */
    fun source(id: String, key: String, url: String, rank: Int = 300, label: String = "$rank", failed: Boolean = false,
             ua: String? = null, referer: String? = null) =
        SourceEntity(id, key, "tvip", "tvip-channels", id, url, ua, referer, rank, label, null, failed)

    /**
     * Channels go in one at a time and sources in one batch; runBlocking makes sure the rows exist
     * before the caller goes on.
     */
    fun put(channels: List<ChannelEntity>, sources: List<SourceEntity>) = runBlocking {
        val db = app.container.database
        channels.forEach { db.channelDao().insert(it) }
        db.sourceDao().insertAll(sources)
    }
}

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server, and close stops
     * it.
     */
    private val server = LocalServer()
    /**
     * Getters, so each read reaches the current test's app container.
     */
    private val settings get() = app.container.settings
    private val db get() = app.container.database

    @Before
    fun clearSettings() = runBlocking<Unit> {
        restartComposeDispatch()
        // The settings DataStore lives once per class loader, so it outlives each test's app.
        app.settingsDataStore.edit { it.clear() }
    }

    /**
     * Every controller made by open is kept here so close can wind it down.
     */
    private val opened = mutableListOf<ActivityController<PlayerActivity>>()

    /** Ends the screens so no settings write is left waiting on the main looper, which the next test resets. */
    @After
    fun close() {
        // Each step checks the state read before any step runs, so a controller the test already
        // destroyed gets no further calls, and one that was only stopped gets only destroy.
        for (controller in opened) {
            val state = controller.get().lifecycle.currentState
            if (state.isAtLeast(Lifecycle.State.RESUMED)) controller.pause()
            if (state.isAtLeast(Lifecycle.State.STARTED)) controller.stop()
            if (state != Lifecycle.State.DESTROYED) controller.destroy()
        }
        idle(500)
        server.close()
        // TvSimpleMenu's tab and suppressResume live beyond a single test, so they are reset here.
        TvSimpleMenu.tab.value = null
        TvSimpleMenu.suppressResume = false
    }

    /**
     * setup() takes the activity through create, start and resume before the test uses it.
     */
    private fun open(key: String) =
        Robolectric.buildActivity(PlayerActivity::class.java, PlayerActivity.intent(app, key)).setup().also { opened += it }

    private fun vm(activity: PlayerActivity, key: String) =
        ViewModelProvider(activity, PlayerViewModel.factory(app, key))[PlayerViewModel::class.java]

    /**
     * Searches the view tree depth first and returns the player of the first PlayerView it finds;
     * the cast assumes that player is an ExoPlayer.
     */
    private fun exo(view: View): ExoPlayer? = when (view) {
        is PlayerView -> view.player as ExoPlayer
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { exo(view.getChildAt(it)) }
        else -> null
    }

    /**
     * True once the id is in the stable set, waiting up to 10 s.
     */
    private fun stable(id: String) = waitFor(10_000) { runBlocking { id in settings.stableSources.first() } }

    /**
     * Reads the failed flag from the row; first throws if no row has this id.
     */
    private fun failed(id: String) = runBlocking { db.sourceDao().all().first { it.id == id }.failed }

    /** The bars the window asks to show; the framework keeps this in a hidden getter. */
    private fun barsHidden(activity: PlayerActivity): Boolean {
        val insets = activity.window.insetsController!!
        // Reflection on getRequestedVisibleTypes; the bars count as hidden when neither the status
        // bar bit nor the navigation bar bit is set.
        val visible = insets.javaClass.getMethod("getRequestedVisibleTypes").invoke(insets) as Int
        return visible and (WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()) == 0
    }

    private fun key(activity: PlayerActivity, code: Int) {
        // A full key press is a down event followed by an up event; idle then lets its effects
        // run.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        idle()
    }

    @Test
    fun playsTheBestAllowedSourceWithItsHeaders() {
        startDone()
        // With low speed off, the best allowed quality is tried first.
        runBlocking { settings.setLowSpeed(false) }
        put(
            listOf(channel("cctv1", "CCTV-1")),
            listOf(
                source("uhd", "cctv1", server.serve("/uhd.wav", wav()), rank = 400, label = "4K"),
                source("fhd", "cctv1", server.serve("/fhd.wav", wav()), rank = 300, label = "1080P",
                    ua = "TestUA/1", referer = "http://ref.test/"),
                source("hd", "cctv1", server.serve("/hd.wav", wav()), rank = 200, label = "720P"),
            ),
        )
        val activity = open("cctv1").get()
        val vm = vm(activity, "cctv1")
        // Robolectric has no hardware 4K decoder, so the 4K source is not started on its own.
        assertTrue(waitFor { activity.screenTexts().containsAll(listOf("CCTV-1", "1080P")) })
        // The two sources that can start on their own come first, 1080P before 720P, and the 4K
        // source follows.
        assertEquals(listOf("fhd", "hd", "uhd"), vm.state.value.sources.map { it.id })
        // Waits up to 10 s for the player to request the fhd file, then reads the headers that
        // request sent.
        assertTrue(waitFor(10_000) { synchronized(server.requests) { server.requests.any { it.first == "/fhd.wav" } } })
        val headers = synchronized(server.requests) { server.requests.first { it.first == "/fhd.wav" } }.second
        // The JDK server stores header names with only the first letter capitalised, so the key is
        // User-agent.
        assertEquals("TestUA/1", headers["User-agent"])
        assertEquals("http://ref.test/", headers["Referer"])
        // Playing a source stamps lastPlayedAt on the channel row.
        assertTrue(waitFor { runBlocking { db.channelDao().get("cctv1")!!.lastPlayedAt } != null })
    }

    @Test
    fun aSourceThatPlaysBecomesStableAndPreferred() {
        startDone()
        runBlocking { settings.setLowSpeed(false) }
        // The only source starts out marked failed; it still plays, and success clears the flag.
        put(listOf(channel("cctv1", "CCTV-1")), listOf(source("s1", "cctv1", server.serve("/s1.wav", wav()), failed = true)))
        val activity = open("cctv1").get()
        assertTrue(waitFor { runBlocking { settings.preferredSources.first()["cctv1"] } == "s1" })
        assertTrue(stable("s1"))
        assertFalse(failed("s1"))
        // Once it plays, the player's buffering state clears: the overlay no longer says it connects.
        val vm = vm(activity, "cctv1")
        assertTrue(waitFor { vm.state.value.current?.failed == false && "正在连接…" !in activity.screenTexts() })
    }

    @Test
    fun failedSourcesAreMarkedAndTheNextOnePlays() {
        startDone()
        // Simple mode is on by default, so failures move on even with auto-switch off.
        runBlocking { settings.setLowSpeed(false); settings.rememberStable("bad") }
        put(
            listOf(channel("cctv1", "CCTV-1")),
            listOf(
                source("bad", "cctv1", server.url("/missing.ts"), rank = 300),
                source("rtmp", "cctv1", "rtmp://127.0.0.1/live", rank = 290),
                source("rtsp", "cctv1", "rtsp://127.0.0.1/live", rank = 280),
                source("good", "cctv1", server.serve("/good.wav", wav()), rank = 200),
            ),
        )
        val activity = open("cctv1").get()
        assertTrue(stable("good"))
        assertEquals("good", vm(activity, "cctv1").state.value.current?.id)
        // The three sources ahead of good each failed in turn: the missing path gets a 404 from
        // the server, and the rtmp and rtsp sources fail too.
        assertEquals(listOf(true, true, true, false), listOf("bad", "rtmp", "rtsp", "good").map(::failed))
        val stableNow = runBlocking { settings.stableSources.first() }
        assertFalse("bad" in stableNow)
        assertTrue(waitFor { runBlocking { settings.preferredSources.first()["cctv1"] } == "good" })
    }

    @Test
    fun phoneChangesChannelsWithButtonsAndList() {
        startDone()
        runBlocking { settings.setLowSpeed(false) }
        put((1..3).map { channel("cctv$it", "CCTV-$it") }, (1..3).map { source("s$it", "cctv$it", server.serve("/c$it.wav", wav())) })
        val activity = open("cctv3").get()
        val vm = vm(activity, "cctv3")
        assertTrue(waitFor { vm.state.value.channelKeys.size == 3 })
        // From the last channel, next wraps to cctv1, and previous goes back to cctv3.
        activity.tap("下一个频道")
        assertTrue(waitFor { vm.state.value.channelKey == "cctv1" })
        activity.tap("上一个频道")
        assertTrue(waitFor { vm.state.value.channelKey == "cctv3" })
        // Tapping CCTV-2 in the channel list switches both the channel and the current source, to
        // s2.
        activity.laidOut().tap("CCTV-2")
        assertTrue(waitFor { vm.state.value.channelKey == "cctv2" && vm.state.value.current?.id == "s2" })
        assertTrue(stable("s2"))
    }

    @Test
    fun tvKeysChangeChannelsAndOkOpensTheMenu() {
        device(tv = true)
        startDone()
        runBlocking { settings.setLowSpeed(false) }
        val wav = server.serve("/w.wav", wav())
        put((1..10).map { channel("cctv$it", "CCTV-$it") }, (1..10).map { source("s$it", "cctv$it", wav) })
        val activity = open("cctv1").get()
        val vm = vm(activity, "cctv1")
        assertTrue(waitFor { vm.state.value.channelKeys.size == 10 && activity.screenTexts().containsAll(listOf("1", "CCTV-1")) })
        // Up from the first of ten channels wraps to cctv10; down from there wraps back to cctv1.
        key(activity, KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(waitFor { vm.state.value.channelKey == "cctv10" && activity.screenTexts().containsAll(listOf("10", "CCTV-10")) })
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(waitFor { vm.state.value.channelKey == "cctv1" })
        // With ten channels one digit waits for a second one before it jumps.
        key(activity, KeyEvent.KEYCODE_2)
        assertTrue(waitFor { "节目 2" in activity.screenTexts() })
        // Right after the key press the channel has not changed yet; it moves to cctv2 only after
        // the wait that follows.
        assertEquals("cctv1", vm.state.value.channelKey)
        assertTrue(waitFor { vm.state.value.channelKey == "cctv2" && activity.screenTexts().containsAll(listOf("2", "CCTV-2")) })
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(waitFor { activity.screenTexts().containsAll(listOf("菜单", "频道", "设置")) })
        activity.tap("设置")
        // Choosing settings in the menu finishes the player.
        assertTrue(activity.isFinishing)
        // The home screen below takes the settings tab.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(waitFor { home.get().laidOut().screenTexts().contains("体验") && TvSimpleMenu.tab.value == null })
        // The home controller is not in opened, so it is wound down here.
        home.pause().stop().destroy()
    }

    @Test
    fun lowSpeedModeProbesElectsAndDropsAfterTwoFailures() {
        // No setLowSpeed call here, so the mode keeps its value after the settings clear.
        startDone()
        put(
            listOf(channel("cctv1", "CCTV-1")),
            listOf(source("a", "cctv1", server.serve("/a.wav", wav()), rank = 300), source("b", "cctv1", server.serve("/b.wav", wav()), rank = 200)),
        )
        val first = open("cctv1")
        val vm = vm(first.get(), "cctv1")
        // Low-speed mode (on by default) tries the lowest quality first.
        assertTrue(waitFor { vm.state.value.current?.id == "b" } && stable("b"))
        // Two rebuffers for b, the second one flagged true, move playback on to a.
        vm.onRebuffer("b", 100_000, false)
        vm.onRebuffer("b", 100_000, true)
        assertTrue(waitFor { vm.state.value.current?.id == "a" } && stable("a"))
        // The 6 000 given here is what comes back as cacheMs, inside the 5 to 8 s range.
        vm.onRebuffer("a", 6_000, true)
        // b stalled twice, a once: a is elected with its stall as the cache target.
        assertTrue(waitFor { vm.state.value.current?.id == "a" && vm.state.value.cacheMs == 6_000 })
        // The election is stored for the channel, as both its cache and its preferred source.
        assertTrue(waitFor { runBlocking { settings.lowSpeedCache.first()["cctv1"] == 6_000 && settings.preferredSources.first()["cctv1"] == "a" } })
        first.pause().stop().destroy()

        // The choice is remembered for the channel; two failures of it drop it again.
        server.serve("/a.wav", ByteArray(0), 404)
        server.serve("/b.wav", ByteArray(0), 404)
        val second = open("cctv1")
        val vm2 = vm(second.get(), "cctv1")
        // The stored 6 000 cache is in the state right after open, before anything plays.
        assertEquals(6_000, vm2.state.value.cacheMs)
        // Within 10 s the channel gets its first strike and b is marked failed.
        assertTrue(waitFor(10_000) { runBlocking { settings.lowSpeedStrikes.first()["cctv1"] } == 1 && failed("b") })
        // Selecting a, which also gets a 404, drops the stored cache and preference, and cacheMs
        // falls to 0.
        vm2.select("a")
        assertTrue(waitFor(10_000) { runBlocking { settings.lowSpeedCache.first()["cctv1"] == null && settings.preferredSources.first()["cctv1"] == null } })
        assertEquals(0, vm2.state.value.cacheMs)
    }

    @Test
    fun phoneFullscreenBackAndStop() {
        startDone()
        runBlocking { settings.setLowSpeed(false) }
        put(listOf(channel("cctv1", "CCTV-1")), listOf(source("s1", "cctv1", server.serve("/s1.wav", wav()))))
        val controller = open("cctv1")
        val activity = controller.get()
        assertTrue(stable("s1"))
        activity.tap("全屏")
        // Fullscreen asks for sensor landscape, hides both bars and takes the channel name off the
        // screen.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        assertTrue(barsHidden(activity))
        assertFalse("CCTV-1" in activity.screenTexts())
        // Back first leaves fullscreen: portrait comes back, the bars return and the name shows
        // again.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertFalse(barsHidden(activity))
        assertTrue(waitFor { "CCTV-1" in activity.screenTexts() })
        val player = exo(activity.window.decorView)!!
        assertEquals(1, player.mediaItemCount)
        // Stopping the activity clears the player's item and leaves the player idle.
        controller.pause().stop()
        idle()
        assertEquals(0, player.mediaItemCount)
        assertEquals(Player.STATE_IDLE, player.playbackState)
    }

    @Test
    fun pictureInPictureKeepsPlayingUntilItIsClosed() {
        startDone()
        runBlocking { settings.setLowSpeed(false) }
        put(listOf(channel("cctv1", "CCTV-1")), listOf(source("s1", "cctv1", server.serve("/s1.wav", wav()))))
        val controller = open("cctv1")
        val activity = controller.get()
        assertTrue(stable("s1"))
        val player = exo(activity.window.decorView)!!
        activity.tap("画中画")
        // In picture-in-picture, stopping the activity keeps the item and playWhenReady.
        controller.pause().stop()
        idle()
        assertEquals(1, player.mediaItemCount)
        assertTrue(player.playWhenReady)
        // Closing the PiP window while stopped ends playback and the activity.
        activity.onPictureInPictureModeChanged(false, activity.resources.configuration)
        idle()
        assertEquals(0, player.mediaItemCount)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun kidsChannelsTickedJustBeforeOpeningPlayFromTheBlockedList() {
        startDone()
        // The third channel's key is its own name, and it has a different category from the other
        // two.
        put(listOf(channel("cctv1", "CCTV-1"), channel("cctv2", "CCTV-2"), ChannelEntity("湖南卫视", "湖南卫视", "卫视", null, false, null, 0)),
            listOf(source("s1", "cctv1", server.serve("/c1.wav", wav())), source("s2", "cctv2", server.serve("/c2.wav", wav())),
                source("hn", "湖南卫视", server.serve("/hn.wav", wav()))))
        runBlocking { settings.setLowSpeed(false) }
        // Settings that arrive while the player's view model is built only sometimes do so: several visits.
        repeat(4) { visit ->
            runBlocking { settings.setKidsMode(true); settings.setKidsChannels(setOf("湖南卫视", "cctv2")) }
            val controller = open("cctv1")
            val activity = controller.get()
            val vm = vm(activity, "cctv1")
            // cctv1 is not in the kids list, so the screen shows the blocked notice and lists the
            // allowed channels.
            assertTrue(waitFor { activity.laidOut().screenTexts().containsAll(listOf("儿童模式下不能播放这个频道", "湖南卫视")) })
            activity.tap("湖南卫视")
            // The visit index goes into the message to show which pass failed.
            assertTrue("visit $visit", waitFor { vm.state.value.channelKey == "湖南卫视" && vm.state.value.current?.id == "hn" })
            assertTrue(stable("hn"))
            controller.pause().stop().destroy()
            runBlocking { settings.setKidsMode(false) }
        }
    }

    @Test
    fun missingKeyClosesAndKidsModeBlocksOtherChannels() {
        startDone()
        // An intent without a channel key makes the activity finish at once.
        assertTrue(Robolectric.buildActivity(PlayerActivity::class.java, Intent(app, PlayerActivity::class.java)).setup().get().isFinishing)
        runBlocking { settings.setLowSpeed(false); settings.setKidsMode(true); settings.setKidsChannels(setOf("cctv2")) }
        put((1..3).map { channel("cctv$it", "CCTV-$it") }, (1..3).map { source("s$it", "cctv$it", server.serve("/c$it.wav", wav())) })
        val controller = open("cctv1")
        val activity = controller.get()
        val vm = vm(activity, "cctv1")
        assertTrue(waitFor { activity.screenTexts().containsAll(listOf("儿童模式下不能播放这个频道", "CCTV-2")) })
        assertFalse("CCTV-3" in activity.screenTexts())
        // A blocked channel has no current source.
        assertEquals(null, vm.state.value.current)
        // cctv3 is not in the kids list, so opening it leaves the channel at cctv1.
        vm.openChannel("cctv3")
        idle()
        assertEquals("cctv1", vm.state.value.channelKey)
        // Nothing was requested from the server, so no blocked channel was played.
        assertTrue(server.requests.isEmpty())
        // Closing a screen that never played releases its player once.
        ShadowLog.clear()
        controller.pause().stop().destroy()
        idle()
        // Counts the ExoPlayerImpl log lines that start with Release; there must be exactly one.
        assertEquals(1, ShadowLog.getLogsForTag("ExoPlayerImpl").count { it.msg.startsWith("Release ") })
    }
}
