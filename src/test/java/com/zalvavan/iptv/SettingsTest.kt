package com.zalvavan.iptv

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.datastore.preferences.core.edit
import com.zalvavan.iptv.data.ChannelEntity
import com.zalvavan.iptv.data.SettingsStore
import com.zalvavan.iptv.data.SourceEntity
import com.zalvavan.iptv.data.settingsDataStore
import com.zalvavan.iptv.ui.TvSimpleMenu
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The 设置 tab, kids mode and TV simple mode, from MainActivity down to SettingsStore. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val settings get() = app.container.settings
    private fun <T> stored(read: SettingsStore.() -> Flow<T>): T = runBlocking { settings.read().first() }

    /** The DataStore and TvSimpleMenu are process-wide and outlive a test's app: each test starts and leaves them clean. */
    @Before
    fun reset() {
        restartComposeDispatch()
        runBlocking { app.settingsDataStore.edit { it.clear() } }
        TvSimpleMenu.suppressResume = false
        TvSimpleMenu.tab.value = null
    }

    private val built = mutableListOf<ActivityController<out Activity>>()

    /**
     * Ends the activities a test built, so their animations do not run on into the next test, then lets the
     * main looper run what the ending posted: Compose's shared UI dispatcher stalls for good if a post is dropped.
     */
    @After
    fun close() {
        built.forEach { runCatching { it.pause().stop().destroy() } }
        idle()
        reset()
    }

    private fun <A : Activity> launch(type: Class<A>, intent: Intent? = null): ActivityController<A> =
        Robolectric.buildActivity(type, intent).setup().also { built += it }

    /** Waits for the app's start work (so it leaves the rows alone), then saves [channels]. */
    private fun library(vararg channels: ChannelEntity) {
        assertTrue(waitFor(30_000) { app.container.scope.coroutineContext[Job]!!.children.none { it.isActive } })
        runBlocking { channels.forEach { app.container.database.channelDao().insert(it) } }
    }

    private fun ch(key: String, name: String = key, category: String = "卫视", played: Long? = null) =
        ChannelEntity(key, name, category, null, false, played, 0)

    /** A phone's home screen on its 设置 tab. */
    private fun home(): Activity {
        device(tv = false)
        val activity = launch(MainActivity::class.java).get()
        assertTrue(waitFor { "设置" in activity.screenTexts() })
        activity.tap("设置")
        return activity
    }

    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    /** The switch that follows the text [title] on screen. */
    private fun Activity.switch(title: String): SemanticsNode {
        val all = nodes()
        val at = all.indexOfFirst { title in it.text() }
        assertTrue("no $title: ${screenTexts()}", at >= 0)
        return all.drop(at).first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
    }

    private fun Activity.isOn(title: String) = switch(title).config[SemanticsProperties.ToggleableState] == ToggleableState.On

    private fun Activity.flip(title: String) {
        switch(title).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun Activity.pin(digits: String) {
        digits.forEach { tap(it.toString()) }
        tap("确定")
    }

    private fun Activity.key(code: Int) {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        idle()
    }

    /** Gives focus to the row that shows [title], as D-pad moves do, and returns it. */
    private fun Activity.focus(title: String): SemanticsNode {
        var row = nodes().first { title in it.text() }
        while (row.config.getOrNull(SemanticsActions.RequestFocus) == null) row = row.parent!!
        row.config[SemanticsActions.RequestFocus].action!!.invoke()
        idle()
        return row
    }

    /** The channel key of the next PlayerActivity the app started, or null. */
    private fun started(): String? = shadowOf(app).nextStartedActivity
        ?.takeIf { it.component?.className == PlayerActivity::class.java.name }?.getStringExtra("channel_key")

    @Test
    fun switchesAndStyleKeepTheirValuesAndLocalRefreshProbesTheLibrary() {
        LocalServer().use { server ->
            library(ch("浙江卫视"))
            runBlocking {
                app.container.database.sourceDao().insertAll(listOf(SourceEntity("s1", "浙江卫视", "tvip", "tvip-channels",
                    "s1", server.url("/gone.m3u8"), null, null, 300, "1080P", null, false)))
            }
            val titles = listOf("进入 App 自动刷新", "简洁播放", "断流自动换源", "允许低速源")
            val first = home()
            // The store's defaults show once it has been read: refresh and auto-switch off, simple and low-speed on.
            val defaults = listOf(false, true, false, true)
            assertTrue(waitFor { titles.map { first.isOn(it) } == defaults })
            titles.forEach { first.flip(it) }
            first.tap("常显淡")
            assertTrue(waitFor {
                listOf(stored { refreshOnStart }, stored { simpleMode }, stored { autoSwitch }, stored { lowSpeed }) ==
                    defaults.map { !it }
            })
            assertEquals("faded", stored { uiMode })

            // 刷新本地时移 refreshes the saved library: its probe marks the source that answers 404 failed.
            first.tap("刷新本地时移")
            assertTrue(waitFor(20_000) { runBlocking { app.container.database.sourceDao().all().single().failed } })
            assertTrue(server.requests.any { it.first == "/gone.m3u8" })

            // A new activity with its own view model shows the stored values again.
            built.removeAt(0).pause().stop().destroy()
            val again = home()
            assertTrue(waitFor { titles.map { again.isOn(it) } == defaults.map { !it } })
        }
    }

    @Test
    fun kidsFolderListsTicksAndSelectsCartoonChannels() {
        library(ch("浙江卫视"))
        val a = home()
        a.tap("儿童频道")
        a.tap("全选卡通频道")
        assertTrue(waitFor { "已存频道里没有少儿、卡通或动画" in a.screenTexts() })
        library(ch("cctv14", "CCTV-14 少儿", "央视"), ch("金鹰卡通卫视"))
        assertTrue(waitFor { a.screenTexts().containsAll(listOf("浙江卫视", "CCTV-14 少儿", "金鹰卡通卫视")) })

        a.tap("浙江卫视")
        assertTrue(waitFor { stored { kidsChannels } == setOf("浙江卫视") && "已允许" in a.screenTexts() })
        a.tap("浙江卫视")
        assertTrue(waitFor { stored { kidsChannels }.isEmpty() && "已允许" !in a.screenTexts() })
        a.tap("全选卡通频道")
        assertTrue(waitFor { stored { kidsChannels } == setOf("cctv14", "金鹰卡通卫视") })
        assertTrue(waitFor(10_000) { "已勾选 2 个少儿频道" in a.screenTexts() })
        // Two quick taps both count: each change starts from the stored ticks, not the screen's last copy.
        a.tap("浙江卫视", wait = false)
        a.tap("CCTV-14 少儿")
        assertTrue(waitFor { stored { kidsChannels } == setOf("金鹰卡通卫视", "浙江卫视") })

        // While kids mode is on the ticks are fixed and the bulk button is gone.
        runBlocking { settings.setKidsMode(true) }
        assertTrue(waitFor { "全选卡通频道" !in a.screenTexts() })
        a.tap("浙江卫视")
        idle(500)
        assertEquals(setOf("金鹰卡通卫视", "浙江卫视"), stored { kidsChannels })
    }

    @Test
    fun kidsModeOnNeedsATickAndAPinThenLimitsLibraryAndPlayer() {
        library(ch("浙江卫视"), ch("江苏卫视"))
        val a = home()
        // No PIN yet: the switch opens the keypad; with nothing ticked the PIN is not taken and the mode stays off.
        a.flip("儿童模式")
        assertTrue("设置 4 位密码" in a.screenTexts())
        a.pin("1234")
        assertTrue(waitFor { "请先勾选儿童可以播放的频道" in a.screenTexts() })
        assertFalse(stored { kidsMode })
        assertEquals("", stored { kidsPin })
        // A ticked key that is no longer saved counts as nothing ticked.
        runBlocking { settings.setKidsChannels(setOf("已删除卫视")) }
        a.flip("儿童模式")
        a.pin("1234")
        idle(500)
        assertFalse(stored { kidsMode })

        runBlocking { settings.setKidsChannels(setOf("浙江卫视")) }
        a.flip("儿童模式")
        a.pin("1234")
        assertTrue(waitFor { stored { kidsMode } && a.isOn("儿童模式") })
        assertEquals("1234", stored { kidsPin })

        // The library lists only the ticked channel, and the player refuses the other one.
        a.tap("频道")
        assertTrue(waitFor { "浙江卫视" in a.screenTexts() && "江苏卫视" !in a.screenTexts() })
        val player = launch(PlayerActivity::class.java, PlayerActivity.intent(app, "江苏卫视")).get()
        assertTrue(waitFor { "儿童模式下不能播放这个频道" in player.screenTexts() })
    }

    @Test
    fun kidsModeOffNeedsTheRightPinAndThePinCanChange() {
        library(ch("浙江卫视"))
        runBlocking {
            settings.setKidsChannels(setOf("浙江卫视"))
            settings.setKidsPin("1234")
            settings.setKidsMode(true)
        }
        val a = home()
        assertTrue(waitFor { a.isOn("儿童模式") })
        a.flip("儿童模式")
        a.pin("9999")
        assertTrue(waitFor { "密码不对" in a.screenTexts() })
        assertTrue("输入密码，关闭儿童模式" in a.screenTexts())
        assertTrue(stored { kidsMode })
        a.tap("清空")
        a.pin("1234")
        assertTrue(waitFor { !stored { kidsMode } && "输入密码，关闭儿童模式" !in a.screenTexts() })

        a.tap("修改儿童模式密码")
        assertTrue("设置新的 4 位密码" in a.screenTexts())
        a.pin("5678")
        assertTrue(waitFor { stored { kidsPin } == "5678" })
        // With a PIN stored the switch turns kids mode on at once, without the keypad.
        a.flip("儿童模式")
        assertTrue(waitFor { stored { kidsMode } })
        assertFalse("设置 4 位密码" in a.screenTexts())
    }

    @Test
    fun tvSimpleModeResumesTheLastChannelAndOpensTypedNumbers() {
        library(ch("cctv1", "CCTV-1", "央视"), ch("浙江卫视", played = 2_000), ch("江苏卫视", played = 1_000))
        device(tv = true)
        val c = launch(MainActivity::class.java)
        assertTrue(waitFor { started() == "浙江卫视" })
        // Once: the recreated home screen does not open it again.
        c.recreate()
        idle(1000)
        assertNull(started())

        // Each row shows its program number before the name (央视 first); typing it opens that channel.
        val a = c.get()
        assertTrue(waitFor { "CCTV-1" in a.screenTexts() })
        val texts = a.screenTexts()
        assertEquals("1", texts.take(texts.indexOf("CCTV-1")).last { it.all(Char::isDigit) })
        a.key(KeyEvent.KEYCODE_DPAD_DOWN) // a key press puts Compose in keyboard mode, where rows take focus
        a.focus("CCTV-1")
        a.key(KeyEvent.KEYCODE_1)
        assertTrue(waitFor { started() == "cctv1" })

        // Back on the home screen reopens the last played channel.
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(waitFor { started() == "浙江卫视" })

        // The player's menu sends the user home to a tab; a home screen started after that plays nothing.
        TvSimpleMenu.open(1)
        assertTrue(waitFor { "断流自动换源" in a.laidOut().screenTexts() })
        // A focused 实用 row is outlined, as D-pad focus shows on the other rows.
        val refresh = a.focus("刷新本地时移")
        assertTrue(waitFor { refresh.layoutInfo.getModifierInfo().any { it.modifier.javaClass.simpleName == "BorderModifierNodeElement" } })
        launch(MainActivity::class.java)
        idle(1000)
        assertNull(started())

        // With simple mode off the home screen neither resumes nor numbers the rows, and back leaves it.
        TvSimpleMenu.suppressResume = false
        runBlocking { settings.setSimpleMode(false) }
        val plain = launch(MainActivity::class.java).get()
        assertTrue(waitFor { "CCTV-1" in plain.laidOut().screenTexts() })
        assertFalse("1" in plain.screenTexts())
        plain.onBackPressedDispatcher.onBackPressed()
        idle(500)
        assertNull(started())
        assertTrue(plain.isFinishing)
    }
}
