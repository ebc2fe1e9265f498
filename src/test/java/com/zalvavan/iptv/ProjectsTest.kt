/*
 * Exercises SourceViewModel's project commands against the app database and local HTTP servers.
 * Tests seed project, feed and catalog rows directly, call the view model, and check its projects
 * flow, its catalog queries, the database and the messages it emits. Each test must call start
 * first: it waits for the app's start work, builds the view model and attaches the collectors that
 * fill messages and keep projects updating. Those collectors run on an unconfined scope that is
 * cancelled after every test.
 */
package com.zalvavan.iptv

import com.sun.net.httpserver.HttpServer
import com.zalvavan.iptv.data.CatalogEntity
import com.zalvavan.iptv.data.ChannelIcons
import com.zalvavan.iptv.data.FeedEntity
import com.zalvavan.iptv.data.ProjectEntity
import com.zalvavan.iptv.domain.SourceIds
import com.zalvavan.iptv.model.ProjectUi
import com.zalvavan.iptv.ui.SourceViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.CountDownLatch

/** Playlist projects through SourceViewModel, on the repository and database of app.container. */
@RunWith(RobolectricTestRunner::class)
class ProjectsTest {
    /**
     * Unconfined, so collectors run straight away on the emitting thread without needing a looper;
     * stop cancels them after each test.
     */
    private val watchers = CoroutineScope(Dispatchers.Unconfined)
    /**
     * Synchronized, because emissions can arrive on other threads while the test reads the size.
     */
    private val messages: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val db get() = app.container.database
    private lateinit var vm: SourceViewModel

    @After
    fun stop() = watchers.cancel()

    /** Waits for the app's start work, then builds the view model as its factory does and listens to it. */
    private fun start() {
        // Waits up to 30 s until no child job of the app scope is active.
        assertTrue(waitFor(30_000) { app.container.scope.coroutineContext[Job]!!.children.none { it.isActive } })
        // Built straight from the factory, with no ViewModelStore, so nothing clears it.
        vm = SourceViewModel.factory(app).create(SourceViewModel::class.java)
        watchers.launch { vm.message.collect { messages += it } }
        // This collector keeps projects updating, and project() reads its current value.
        watchers.launch { vm.projects.collect {} }
    }

    private fun project(id: String) = vm.projects.value.firstOrNull { it.id == id }

    /**
     * Takes the first catalog emission, failing after 5 s.
     */
    private fun catalog(projectId: String, feedId: String? = null) =
        runBlocking { withTimeout(5000) { vm.observeCatalog(projectId, feedId).first() } }

    /**
     * Adds a project named by its upper-cased id, and one enabled feed for each pair, named by the
     * feed id upper-cased.
     */
    private fun custom(id: String, vararg feeds: Pair<String, String>) = runBlocking {
        db.projectDao().insert(ProjectEntity(id, id.uppercase(), "", "", false, true, null, null, 0, 0))
        feeds.forEach { (feed, url) -> db.feedDao().insert(FeedEntity(feed, id, feed.uppercase(), url, true)) }
    }

    /**
     * The id comes from SourceIds.of(feed, url), so rows differ by url; every row gets the label
     * HD.
     */
    private fun row(projectId: String, feedId: String, key: String, url: String, rank: Int = 1, logo: String? = null) =
        CatalogEntity(
            id = SourceIds.of(feedId, url), projectId = projectId, feedId = feedId, channelKey = key,
            displayName = key, rawName = key, category = "卫视", logo = logo, streamUrl = url,
            userAgent = null, referer = null, qualityRank = rank, qualityLabel = "HD",
        )

    private fun insert(vararg rows: CatalogEntity) = runBlocking { db.catalogDao().insertAll(rows.toList()) }

    @Test
    fun projectsListFeedsInDefaultOrderWithCountsAndOutcome() {
        start()
        // An extra feed whose name sorts before the built-in one: the default order still puts it last.
        runBlocking { db.feedDao().insert(FeedEntity("tvip-extra", "tvip", "A 备用", "", true)) }
        insert(
            row("tvip", "tvip-channels", "浙江卫视", "http://127.0.0.1:1/a"),
            row("tvip", "tvip-channels", "浙江卫视", "http://127.0.0.1:1/b"),
            row("tvip", "tvip-channels", "江苏卫视", "http://127.0.0.1:1/c"),
            row("tvip", "tvip-extra", "浙江卫视", "http://127.0.0.1:1/d"),
        )
        // tvip-channels has two channel keys, because two rows share one key, and tvip-extra has
        // one: counts are of distinct channels, 3 in all.
        assertTrue(waitFor { project("tvip")?.feeds?.sumOf { it.channelCount } == 3 })
        val tvip: ProjectUi = project("tvip")!!
        assertEquals(listOf("tvip-channels" to 2, "tvip-extra" to 1), tvip.feeds.map { it.id to it.channelCount })
        // The start refresh reached no playlist and the bundled one yields no channels.
        assertEquals("央视卫视: 没有可用频道", tvip.lastError)
        assertNull(tvip.lastSuccessAt)
        assertFalse(tvip.refreshing)
    }

    @Test
    fun switchesAndRefreshOfOneProject() {
        // The slow server holds each request until the gate opens and then answers 500, so the
        // refreshing state can be seen in between.
        val gate = CountDownLatch(1)
        val slow = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { gate.await(); it.sendResponseHeaders(500, -1); it.close() }
            start()
        }
        LocalServer().use { server ->
            start()
            // Feed a answers 304 with an empty body.
            custom("a", "a-feed" to server.serve("/a.m3u", "", 304))
            custom("b", "b-feed" to "http://127.0.0.1:${slow.address.port}/b.m3u")
            vm.setEnabled("tvip", false)
            vm.setFeedEnabled("a-feed", false)
            assertTrue(waitFor { project("tvip")?.enabled == false && project("a")?.feeds?.single()?.enabled == false })
            // Gives any refresh that the switches might start time to reach the server.
            idle(500)
            assertTrue("switching a feed off refreshes nothing", server.requests.isEmpty())

            // Turning the feed back on refreshes project a: one request, a success time and no
            // error.
            vm.setFeedEnabled("a-feed", true)
            assertTrue(waitFor { project("a")?.lastSuccessAt != null })
            assertNull(project("a")!!.lastError)
            assertEquals(1, server.requests.size)

            vm.refresh("b")
            assertTrue(waitFor { project("b")?.refreshing == true })
            gate.countDown()
            assertTrue(waitFor { project("b")?.refreshing == false })
            // The error text is the feed's upper-cased name followed by the HTTP status.
            assertEquals("B-FEED: HTTP 500", project("b")!!.lastError)
            assertNull(project("b")!!.lastSuccessAt)

            // A switched-off project is not refreshed.
            vm.setEnabled("a", false)
            assertTrue(waitFor { project("a")?.enabled == false })
            // Refreshing the disabled project a sends no request, so the count stays at 1.
            vm.refresh("a")
            idle(500)
            assertEquals(1, server.requests.size)
        }
        slow.stop(0)
    }

    @Test
    fun catalogSaveAllAndSaveOne() {
        LocalServer().use { server ->
            val logo = server.serve("/js.png", byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47) + ByteArray(60))
            start()
            custom("c", "c1" to "", "c2" to "")
            // Thirteen rows for one channel in feed c1, with ranks 1 to 13.
            insert(*(1..13).map { row("c", "c1", "浙江卫视", "http://127.0.0.1:1/zj$it", rank = it) }.toTypedArray())
            insert(row("c", "c2", "江苏卫视", "http://127.0.0.1:1/js", logo = logo))
            // The catalog groups rows by channel, so the 13 rows make one entry with a count of
            // 13.
            assertEquals(
                mapOf("浙江卫视" to (13 to false), "江苏卫视" to (1 to false)),
                catalog("c").associate { it.channelKey to (it.count to it.saved) },
            )
            assertEquals(listOf("江苏卫视"), catalog("c", "c2").map { it.channelKey })

            // Saving all of c2 saves its one channel and fetches its logo, which is the only
            // request made.
            vm.saveAll("c", "c2")
            assertTrue(waitFor { ChannelIcons(app.filesDir).existing("江苏卫视") != null })
            assertEquals(listOf("/js.png"), server.requests.map { it.first })
            assertEquals(mapOf("浙江卫视" to false, "江苏卫视" to true), catalog("c").associate { it.channelKey to it.saved })

            vm.saveOne("c", "浙江卫视")
            assertTrue(waitFor { messages.size == 2 })
            // Of the 13 catalog rows, 12 end up as sources.
            assertEquals(12, runBlocking { db.sourceDao().forChannel("浙江卫视") }.size)
            assertTrue(catalog("c", "c1").single().saved)

            // A second saveOne on a saved channel unsaves it, and the channel row is removed.
            vm.saveOne("c", "浙江卫视")
            assertTrue(waitFor { messages.size == 3 })
            assertNull(runBlocking { db.channelDao().get("浙江卫视") })
            assertFalse(catalog("c", "c1").single().saved)

            // A channel with no rows, and the builtin project before any playlist arrives, produce
            // the last two messages.
            vm.saveOne("c", "湖南卫视")
            assertTrue(waitFor { messages.size == 4 })
            vm.saveAll("tvip")
            assertTrue(waitFor { messages.size == 5 })
            assertEquals(
                listOf("已存入 1 个频道", "已存入频道", "已取消存台", "没有可存的播放源", "还没有拉到播放列表，请稍候再试"),
                messages.toList(),
            )
        }
    }

    @Test
    fun addCustomAddsAndRefreshesOrRefuses() {
        LocalServer().use { server ->
            val url = server.serve("/mine.m3u", "", 304)
            start()
            // A blank name and an ftp url are both refused; the third call, with spaces around the
            // name and the url, is accepted after trimming.
            vm.addCustom(" ", url, "")
            vm.addCustom("我的", "ftp://127.0.0.1/mine.m3u", "")
            vm.addCustom(" 我的 ", " $url ", "")
            assertTrue(waitFor { messages.size == 3 })
            val refused = "请填写名称，以及 http 或 https 播放列表地址"
            assertEquals(listOf(refused, refused, "已添加，正在获取播放列表"), messages.toList())
            assertTrue(waitFor { vm.projects.value.count { !it.builtin } == 1 })
            val mine = vm.projects.value.single { !it.builtin }
            assertEquals("我的" to url, mine.name to mine.githubUrl)
            // The project's single feed id is its project id followed by -feed.
            assertEquals(listOf("${mine.id}-feed"), mine.feeds.map { it.id })
            // The 304 answer still counts as a success.
            assertNotNull(mine.lastSuccessAt)
            assertEquals(listOf("/mine.m3u"), server.requests.map { it.first })
        }
    }

    @Test
    fun deleteCustomTakesItsRowsAndSparesBuiltin() {
        start()
        custom("d", "d-feed" to "")
        insert(
            row("d", "d-feed", "浙江卫视", "http://127.0.0.1:1/zj"),
            row("tvip", "tvip-channels", "江苏卫视", "http://127.0.0.1:1/js"),
        )
        // These are saved first, so deleting d must also remove its saved channel.
        vm.saveAll("d")
        vm.saveAll("tvip")
        assertTrue(waitFor { messages.size == 2 })
        vm.deleteCustom("d")
        // tvip's project, its channel and its catalog row all remain after this call.
        vm.deleteCustom("tvip")
        assertTrue(waitFor { messages.size == 4 })
        assertEquals("已删除这个播放源项目", messages.last())
        runBlocking {
            assertNull(db.projectDao().get("d"))
            assertNull(db.feedDao().get("d-feed"))
            assertTrue(db.sourceDao().forProject("d").isEmpty())
            assertNull(db.channelDao().get("浙江卫视"))
            assertNotNull(db.projectDao().get("tvip"))
            assertNotNull(db.channelDao().get("江苏卫视"))
            assertEquals(listOf("江苏卫视"), db.catalogDao().observe().first().map { it.channelKey })
        }
    }
}
