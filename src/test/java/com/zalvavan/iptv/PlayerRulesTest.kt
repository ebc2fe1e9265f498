/*
 * Checks the player's source rules under Robolectric: the plain ordering and picking functions,
 * PlayerViewModel's source commands on rows put into the app's database, StreamPlayer's failure
 * reports while the main looper's clock is driven, and LowSpeedProbe's scoring. Each test starts
 * from cleared settings. The view model test waits for the app's start work before it writes rows,
 * so that work does not touch them. Timed cases move the looper clock forward with idleFor instead
 * of waiting in real time.
 */
package com.zalvavan.iptv

import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.zalvavan.iptv.PlayerInput.channel
import com.zalvavan.iptv.PlayerInput.put
import com.zalvavan.iptv.PlayerInput.source
import com.zalvavan.iptv.PlayerInput.startDone
import com.zalvavan.iptv.data.settingsDataStore
import com.zalvavan.iptv.model.PlayableSource
import com.zalvavan.iptv.player.LowSpeedProbe
import com.zalvavan.iptv.player.StreamPlayer
import com.zalvavan.iptv.ui.PlayerViewModel
import com.zalvavan.iptv.ui.orderSources
import com.zalvavan.iptv.ui.pickPlayableSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {
    /**
     * A getter, so each read goes through the current test's app.container and not one captured
     * when the class was built.
     */
    private val settings get() = app.container.settings

    /**
     * runBlocking<Unit> keeps the return type Unit, because edit returns the preferences and JUnit
     * needs a void method.
     */
    @Before
    fun clearSettings() = runBlocking<Unit> { app.settingsDataStore.edit { it.clear() } }

    /**
     * The label is the rank written as text; everything else is fixed, apart from the failed flag
     * and the url.
     */
    private fun playable(id: String, rank: Int, failed: Boolean = false, url: String = "http://127.0.0.1:9/$id") =
        PlayableSource(id, "p", "$rank", rank, failed, url, null, null)

    @Test
    fun sourcesAreOrderedAndPicked() {
        // 500 and 400 are the two ranks that cannot start on their own here, 40 lies below 100,
        // and st and pr tie at 100, so only their roles set them apart.
        val all = listOf(playable("f", 300, failed = true), playable("k8", 500), playable("k4", 400), playable("hd", 200),
            playable("sd", 40), playable("st", 100), playable("pr", 100))
        // Any rank of 400 or more counts as unable to start on its own.
        val below4k = { rank: Int -> rank < 400 }
        // Preferred, stable, then what may start on its own, best quality first; failed ones last.
        val normal = orderSources(all, "pr", setOf("st"), lowSpeed = false, canAutoStart = below4k)
        // pr is preferred and st is stable; hd (200) and sd (40) can start on their own; then k8
        // (500) and k4 (400), best first; the failed f comes last.
        assertEquals(listOf("pr", "st", "hd", "sd", "k8", "k4", "f"), normal.map { it.id })
        // Low speed: the pinned one, then stable, then lowest quality first (below 100 counts as 150).
        val low = orderSources(all, "pr", setOf("st"), lowSpeed = true, pinnedId = "k4", canAutoStart = below4k)
        // sd's 40 counts as 150, so it sorts after the 100s and before hd's 200; k8 and k4 cannot
        // start on their own, so they come after.
        assertEquals(listOf("k4", "st", "pr", "sd", "hd", "k8", "f"), low.map { it.id })

        // Asking for the failed f by id returns it, even though pr is also given.
        assertEquals("f", pickPlayableSource(normal, "f", "pr")?.id)
        // Nothing is asked for and k8 cannot start on its own, so the first source in the list
        // that can, pr, is returned.
        assertEquals("pr", pickPlayableSource(normal, null, "k8", canAutoStart = below4k)?.id)
        // In low speed the pinned k4 is returned even though its rank cannot start on its own.
        assertEquals("k4", pickPlayableSource(low, null, "pr", lowSpeed = true, pinnedId = "k4", canAutoStart = below4k)?.id)
        // A list holding only a failed source still returns that source, not null.
        assertEquals("f", pickPlayableSource(listOf(all[0]), null, null)?.id)
    }

    @Test
    fun viewModelSourceCalls() {
        startDone()
        // With low speed and simple mode off, the best-first order applies and a failure does not
        // move on by itself.
        runBlocking { settings.setLowSpeed(false); settings.setSimpleMode(false) }
        put(
            listOf(channel("cctv1", "CCTV-1"), channel("cctv2", "CCTV-2")),
            listOf("a" to 300, "b" to 200, "c" to 100, "d" to 50).map { (id, rank) -> source(id, "cctv1", "http://127.0.0.1:9/$id", rank) } +
                source("e", "cctv2", "http://127.0.0.1:9/e"),
        )
        val store = ViewModelStore()
        val vm = ViewModelProvider(store, PlayerViewModel.factory(app, "cctv1"))[PlayerViewModel::class.java]
        // Keeps a collector on vm.state for the whole test; it is cancelled before the store is
        // cleared.
        val watch = CoroutineScope(Dispatchers.Main).launch { vm.state.collect {} }
        fun current() = vm.state.value.current?.id
        assertTrue(waitFor { current() == "a" })
        // Stepping back from the first source wraps to the last one, d (rank 50), and stepping
        // forward from d wraps back to a.
        vm.stepSource(-1)
        assertTrue(waitFor { current() == "d" })
        vm.stepSource(1)
        assertTrue(waitFor { current() == "a" })
        vm.select("b")
        assertTrue(waitFor { current() == "b" })
        // Neither auto-switch nor simple mode: the failed pick stays.
        vm.onPlaybackFailed("b")
        assertTrue(waitFor { vm.state.value.current?.failed == true })
        assertEquals("b", current())
        runBlocking { settings.setAutoSwitch(true) }
        idle()
        vm.select("a")
        // With auto-switch on, a's failure moves to c and not b, because b is already marked
        // failed.
        vm.onPlaybackFailed("a")
        assertTrue(waitFor { current() == "c" })
        // Removes a and b, the two sources marked failed, and leaves c and d.
        vm.deleteFailed()
        assertTrue(waitFor { vm.state.value.sources.map { it.id } == listOf("c", "d") })
        vm.deleteSource("d")
        assertTrue(waitFor { vm.state.value.sources.map { it.id } == listOf("c") })
        var done = false
        // The callback sets done; the state must then show the channel as missing, and its row
        // must be gone from the database.
        vm.removeChannel { done = true }
        assertTrue(waitFor { done && vm.state.value.missing })
        assertNull(runBlocking { app.container.database.channelDao().get("cctv1") })
        // Cancel the collector, then clear the store so the view model is cleared before the next
        // test.
        watch.cancel()
        store.clear()
        idle()
    }

    @Test
    fun streamPlayerReportsEachFailureOnce() {
        val scope = CoroutineScope(Dispatchers.Main)
        val player = StreamPlayer(app, scope)
        val failed = mutableListOf<String>()
        player.onFailed = { failed += it }
        player.play(playable("rtmp", 300, url = "rtmp://127.0.0.1/live"))
        player.play(playable("mms", 300, url = "mms://127.0.0.1/live"))
        // Both reports arrive during play itself, because the assert runs without idling the
        // looper first.
        assertEquals(listOf("rtmp", "mms"), failed)
        // A server that takes the connection and never answers: the wait is the cache target
        // (clamped to 8 s) plus 20 s.
        ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")).use { silent ->
            val url = "http://127.0.0.1:${silent.localPort}/live.ts"
            // 12 000 is clamped to 8 s, so the wait is 28 s: nothing is reported at 27 s, and the
            // report for silent comes by 29 s.
            player.setCacheTarget(12_000)
            player.play(playable("silent", 300, url = url))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(27))
            assertEquals(2, failed.size)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            assertEquals(listOf("rtmp", "mms", "silent"), failed)
            // Once stopped, nothing is reported any more.
            player.play(playable("late", 300, url = url))
            // Stopping right after play means the 40 s below passes the timeout for late, and that
            // timeout must not be reported.
            player.stop()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40))
        }
        idle()
        // Still three reports after idling, so late was never reported.
        assertEquals(3, failed.size)
        player.release()
        scope.cancel()
    }

    @Test
    fun lowSpeedProbeScoresPlayTimeAndStalls() {
        val probe = LowSpeedProbe()
        probe.begin("a", 10_000)
        // Stall time does not count as play time.
        assertFalse(probe.record("a", 2_000, 15_000))
        // Begun at 10 000, recorded at 15 000 with a 2 000 stall: 5 000 elapsed minus 2 000
        // stalled gives 3 000 played.
        assertEquals(3_000, probe.played("a"))
        // Three more records return false; the fifth record, at 20 000, returns true, and a then
        // counts as complete.
        repeat(3) { assertFalse(probe.record("a", 500, 16_000L + it)) }
        assertTrue(probe.record("a", 500, 20_000))
        assertTrue(probe.isComplete("a"))
        // The longest stall sets the cache, within 5 to 8 s.
        assertEquals(5_000, probe.cacheFor("a"))
        probe.begin("b", 0)
        // b began at 0 and never stalled: 59 999 ms is one short, and at 60 000 the verdict
        // carries that play time and the 5 000 floor as its cache.
        assertNull(probe.adoptIfSmooth("b", 59_999))
        assertEquals(LowSpeedProbe.Verdict("b", 60_000, 5_000), probe.adoptIfSmooth("b", 60_000))
        probe.abandon("c", 20_000, 30_000)
        // The values given to abandon are both above 8 000, and c's cache comes out at the 8 000
        // ceiling.
        assertEquals(8_000, probe.cacheFor("c"))
        probe.skip("d")
        // a is settled, but e was never begun, abandoned or skipped, so the list is not settled.
        assertFalse(probe.settled(listOf("a", "e")))
        assertTrue(probe.settled(listOf("a", "b", "c", "d")))
        // best returns b, the one source adopted as smooth, ahead of complete a, abandoned c and
        // skipped d.
        assertEquals("b", probe.best(listOf("a", "b", "c", "d"))?.sourceId)
    }
}
