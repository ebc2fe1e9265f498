/*
 * Runs the app under Robolectric and checks three start-up effects: a phone start reaches a home
 * screen showing 频道 and 设置, the default uncaught-exception handler leaves only the newest crash in
 * filesDir/last_crash.txt, and the decoder probe run at start clears DecoderLimits.hardware4k.
 */
package com.zalvavan.iptv

import com.zalvavan.iptv.player.DecoderLimits
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun phoneStartShowsHomeScreen() {
        device(tv = false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(waitFor { activity.screenTexts().containsAll(listOf("频道", "设置")) })
        println("Home screen shows: " + activity.screenTexts().joinToString(" | "))
    }

    @Test
    fun crashNoteKeepsTheLatestCrashOnly() {
        // Both calls go to the one default handler; the note must begin with the second
        // exception's class and message and hold no trace of the first, so each crash replaces the
        // whole file.
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        handler.uncaughtException(Thread.currentThread(), IllegalStateException("first"))
        handler.uncaughtException(Thread.currentThread(), IllegalArgumentException("second"))
        val note = File(app.filesDir, "last_crash.txt").readText()
        assertTrue(note.startsWith("java.lang.IllegalArgumentException: second\n"))
        assertFalse(note.contains("first"))
    }

    @Test
    fun startProbesTheDecoders() {
        // Robolectric's codec list has no hardware decoder, so the probe clears the 4K default.
        assertTrue(waitFor { !DecoderLimits.hardware4k })
        assertFalse(DecoderLimits.canAutoStart(400))
        assertEquals(true, DecoderLimits.canAutoStart(300))
    }
}
