/*
 * Drives the repository's library jobs (seeding, archive restore, source probing, project refresh
 * and logo fetching) against rows written straight into the DAOs, archive files and local HTTP,
 * RTSP and UDP sockets, then checks the database, the settings and the phone screen. Each test
 * runs only after awaitAppStart has cleared the settings DataStore and joined the start jobs of
 * the container's scope, so start work cannot overwrite rows a test inserts. The builders ch, src,
 * project and put fill entities with fixed defaults. Screen checks read MainActivity's texts and
 * its LibraryViewModel, and the two Activity extensions at the end click a star or type a search
 * through Compose semantics.
 */
package com.zalvavan.iptv

import android.app.Activity
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import com.zalvavan.iptv.data.ChannelEntity
import com.zalvavan.iptv.data.ChannelIcons
import com.zalvavan.iptv.data.DefaultSources
import com.zalvavan.iptv.data.FeedEntity
import com.zalvavan.iptv.data.LibraryArchive
import com.zalvavan.iptv.data.ProjectEntity
import com.zalvavan.iptv.data.SavedLibrary
import com.zalvavan.iptv.data.SourceEntity
import com.zalvavan.iptv.data.settingsDataStore
import com.zalvavan.iptv.ui.LibraryViewModel
import com.zalvavan.iptv.ui.SettingsViewModel
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The library jobs from the app's start, on input made here (DAO rows, archive, local servers). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class LibraryTest {
    /**
     * Custom getters, not stored values: each access reads app.container again, so every use sees
     * the container of the app the current test runs in.
     */
    private val repo get() = app.container.repository
    private val db get() = app.container.database
    /**
     * Expected lastError of the built-in tvip project when its refresh ends with no channels; like
     * 列表A and 列表B below, the text before the colon names what failed.
     */
    private val tvipError = "央视卫视: 没有可用频道"
    private val failHint = "网上更新失败，正在使用安装包内频道。点右上角刷新重试。"

    /** Settings outlive earlier tests' apps; the app's own start (seed, restore, forced refresh) finishes first. */
    @Before
    fun awaitAppStart() = runBlocking {
        restartComposeDispatch()
        // Returns every setting, refreshOnStart and the stable-source set included, to its default
        // before the test body reads it.
        app.settingsDataStore.edit { it.clear() }
        // Joins only the children that exist at this moment; the 60 s timeout fails the test
        // instead of hanging when a start job never ends.
        withTimeout(60_000) { app.container.scope.coroutineContext.job.children.toList().joinAll() }
    }

    /**
     * The final constructor argument is always 1L; only name, category, favorite, played and logo
     * vary between tests.
     */
    private fun ch(key: String, name: String = key, category: String = "卫视", favorite: Boolean = false, played: Long? = null, logo: String? = null) =
        ChannelEntity(key, name, category, logo, favorite, played, 1L)

    private fun src(key: String, url: String, rank: Int = 0, label: String = "自动", failed: Boolean = false, project: String = "tvip") =
        SourceEntity("$project|$url", key, project, "$project-feed", key, url, null, null, rank, label, null, failed)

    private fun project(id: String) = ProjectEntity(id, id, "", "", false, true, null, null, 0, 0)

    /**
     * Channel first, then its sources; with no sources only the channel row is written, which is
     * how a channel without sources is set up.
     */
    private suspend fun put(channel: ChannelEntity, vararg sources: SourceEntity) {
        db.channelDao().insert(channel)
        if (sources.isNotEmpty()) db.sourceDao().insertAll(sources.toList())
    }

    /**
     * The !! fails the test when the project row is missing; assertNull on this value is how the
     * tests check a refresh that left no error.
     */
    private suspend fun error(id: String) = db.projectDao().get(id)!!.lastError

    /**
     * setup() creates, starts and resumes the activity, and device is set before that so the
     * activity is built as a phone.
     */
    private fun phone(): MainActivity {
        device(tv = false)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Keyed to the activity's ViewModel store, so repeated calls on one activity give one
     * instance.
     */
    private fun MainActivity.library() = ViewModelProvider(this, LibraryViewModel.factory(app))[LibraryViewModel::class.java]

    private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47) + ByteArray(60) // PNG signature: taken as an image

    /**
     * Rewrites the whole index file with a current savedAt, so only the one given channel has an
     * indexed logo.
     */
    private fun logoIndex(key: String, url: String) = File(app.filesDir, "logo_index.json").writeText(JSONObject()
        .put("savedAt", System.currentTimeMillis()).put("logos", JSONObject().put(key, url)).toString())

    @Test
    fun firstStartSeedsTheBuiltInProjectAndTheRefreshSettingDecides() = runBlocking {
        val tvip = db.projectDao().get("tvip")!!
        assertTrue(tvip.builtin && tvip.enabled)
        // single() fails unless the defaults hold exactly one project with exactly one feed; the
        // feed's URL list is stored as one newline-joined string.
        val seed = DefaultSources.projects.single().feeds.single()
        assertEquals(seed.urls.joinToString("\n"), db.feedDao().get(seed.id)!!.urls)
        // The empty library forces a refresh: the feed is unreachable, the bundled playlist parses to nothing.
        assertEquals(tvipError, tvip.lastError)
        assertTrue(db.catalogDao().forProject("tvip").isEmpty() && db.channelDao().all().isEmpty())
        // The failed forced refresh is shown both as the hint and as a message that embeds
        // tvipError.
        val screen = phone()
        assertTrue(waitFor { screen.screenTexts().containsAll(listOf(failHint, "无法从网上更新频道。$tvipError\n请点右上角刷新重试。")) })

        // With a saved library the "refresh on start" setting decides whether start refreshes.
        LocalServer().use { server ->
            put(ch("湖南卫视"), src("湖南卫视", server.serve("/hn.m3u8", "#EXTM3U\n")))
            // Clears the error the forced refresh left, so the next two starts show by lastError
            // alone whether they refreshed.
            db.projectDao().update(tvip.copy(lastError = null))
            val settings = app.container.settings
            // The setting was cleared in awaitAppStart, so this start uses its default; the null
            // error afterwards shows no refresh ran, even though the saved channel's source
            // answers.
            repo.start(refresh = settings.refreshOnStart.first())
            assertNull(error("tvip"))
            settings.setRefreshOnStart(true)
            // With the setting on, start refreshes tvip again and its unreachable feed sets
            // tvipError once more.
            repo.start(refresh = settings.refreshOnStart.first())
            assertEquals(tvipError, error("tvip"))
        }
    }

    @Test
    fun startRestoresTheArchivedLibraryIntoAnEmptyDatabase() = runBlocking {
        LocalServer().use { server ->
            val live = server.serve("/live.m3u8", "#EXTM3U\n")
            val channels = listOf(ch("cctv1", "CCTV-1 综合", "央视", favorite = true, played = 5L), ch("湖南卫视"))
            val sources = listOf(src("cctv1", live, 3, "1080P", project = "custom-a"), src("湖南卫视", "$live?b"))
            val custom = project("custom-a")
            val feed = FeedEntity("custom-a-feed", "custom-a", "播放列表", server.url("/a.m3u"), true)
            // The archive holds a custom project, its feed and a source under it, so restore must
            // keep custom-a's rows together with the tvip one.
            LibraryArchive(app).write(SavedLibrary(channels, sources, listOf(custom), listOf(feed)))

            // The database is empty here after the failed forced refresh of app start, so start
            // reads the archive.
            repo.start(refresh = false)
            // Sets, so row order is not checked, but every field, favorite and lastPlayedAt
            // included, must come back equal.
            assertEquals(channels.toSet(), db.channelDao().all().toSet())
            assertEquals(sources.toSet(), db.sourceDao().all().toSet())
            assertEquals(custom, db.projectDao().get("custom-a"))
            assertEquals(feed, db.feedDao().get("custom-a-feed"))
        }
    }

    @Test
    fun libraryChangesRewriteTheArchiveThatALaterStartRestores() = runBlocking {
        put(ch("cctv1", "CCTV-1 综合", "央视"), src("cctv1", "http://127.0.0.1:1/1.m3u8"))
        put(ch("湖南卫视"), src("湖南卫视", "http://127.0.0.1:1/hn.m3u8"))
        // Each of the three calls changes the library; afterwards only cctv1 is left, favourited
        // and with a play time, and the archive must match that.
        repo.toggleFavorite("cctv1")
        repo.touch("cctv1")
        repo.removeChannel("湖南卫视")
        // The archive is a Downloads entry in MediaStore; the query counts entries with the
        // archive's display name.
        val downloads = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val rows = app.contentResolver.query(downloads, arrayOf(MediaStore.MediaColumns._ID),
            "${MediaStore.MediaColumns.DISPLAY_NAME} = ?", arrayOf("看电视已存频道.json"), null)!!.use { it.count }
        assertEquals(1, rows) // every write reuses the one entry
        val archived = LibraryArchive(app).read()!!.channels.single()
        assertTrue(archived.channelKey == "cctv1" && archived.favorite && archived.lastPlayedAt != null)

        // Deleting tvip's sources and then channels without sources empties the database, so the
        // next start restores from the archive rather than keeping rows.
        db.sourceDao().deleteProject("tvip")
        db.channelDao().deleteWithoutSources()
        repo.start(refresh = false)
        val back = db.channelDao().get("cctv1")!!
        assertTrue(back.favorite && back.lastPlayedAt != null)
        assertEquals(listOf("cctv1"), db.sourceDao().all().map { it.channelKey })
    }

    @Test
    fun libraryListsSavedChannelsInOrderWithSearchFiltersAndRecentRow() = runBlocking {
        put(ch("湖南卫视", played = 100L), src("湖南卫视", "http://h/1"))
        put(ch("cctv13", "CCTV-13 新闻", "央视", played = 200L), src("cctv13", "http://c13/1"))
        put(ch("cctv5plus", "CCTV-5+ 体育赛事", "央视"), src("cctv5plus", "http://c5p/1"))
        put(ch("cctv5", "CCTV-5 体育", "央视", favorite = true), src("cctv5", "http://c5/1"))
        put(ch("cctv1", "CCTV-1 综合", "央视"), src("cctv1", "http://c1/1", 2, "720P"),
            src("cctv1", "http://c1/2", 3, "1080P", failed = true))
        val screen = phone()
        val vm = screen.library()
        // Expected order: 央视 by channel number with CCTV-5+ after CCTV-5, then 卫视; plain string
        // order would instead put CCTV-13 before CCTV-5.
        val all = listOf("CCTV-1 综合", "CCTV-5 体育", "CCTV-5+ 体育赛事", "CCTV-13 新闻", "湖南卫视")
        // 720P comes from cctv1's working source; the failed 1080P source does not label the
        // channel.
        assertTrue(waitFor { screen.screenTexts().containsAll(all + listOf("720P", "最近观看")) })
        assertEquals(all, vm.ui.value.channels.map { it.displayName })
        // sourceCount counts both cctv1 sources, failedCount only the failed 1080P one.
        assertEquals(Triple("720P", 2, 1), vm.ui.value.channels[0].run { Triple(bestQualityLabel, sourceCount, failedCount) })

        // Passes only when the view model lists exactly these names in this order and the screen
        // shows all of them and none of the other names from all.
        fun shows(vararg names: String) = waitFor { vm.ui.value.channels.map { it.displayName } == names.toList() &&
            screen.screenTexts().let { t -> t.containsAll(names.toList()) && all.minus(names.toSet()).none { it in t } } }
        screen.search("cctv5") // by key: the names are spelt "CCTV-5"
        assertTrue(shows("CCTV-5 体育", "CCTV-5+ 体育赛事"))
        screen.search("湖南")
        assertTrue(shows("湖南卫视"))
        screen.search("")
        screen.tap("收藏")
        assertTrue(shows("CCTV-5 体育"))
        // Only channels with a play time, newest first: cctv13 (200) before 湖南卫视 (100).
        screen.tap("最近")
        assertTrue(shows("CCTV-13 新闻", "湖南卫视"))
        screen.tap("卫视")
        assertTrue(shows("湖南卫视"))
        screen.tap("央视")
        assertTrue(shows("CCTV-1 综合", "CCTV-5 体育", "CCTV-5+ 体育赛事", "CCTV-13 新闻"))
        // A query that matches nothing shows the empty-list message instead of rows.
        screen.search("没有这个")
        assertTrue(waitFor { "没有匹配的频道" in screen.screenTexts() })
    }

    @Test
    fun starTogglesFavouriteAndTheFavouriteFilterListsIt() = runBlocking {
        put(ch("湖南卫视"), src("湖南卫视", "http://h/1"))
        val screen = phone()
        assertTrue(waitFor { "湖南卫视" in screen.screenTexts() })
        screen.tapStar("收藏")
        // The flag is checked in the database rather than on screen.
        assertTrue(waitFor { runBlocking { db.channelDao().get("湖南卫视")!!.favorite } })
        screen.tap("收藏") // the filter chip
        // Under the 收藏 filter the row's star now carries 取消收藏, showing the row is listed as a
        // favourite.
        assertTrue(waitFor { screen.screenTexts().containsAll(listOf("湖南卫视", "取消收藏")) })
        screen.tapStar("取消收藏")
        // Unfavouriting removes the only row the filter allowed, so the empty message appears.
        assertTrue(waitFor { "没有匹配的频道" in screen.screenTexts() })
        assertFalse(db.channelDao().get("湖南卫视")!!.favorite)
    }

    @Test
    fun refreshButtonRefreshesSavedProjectsFirstAndShowsTheOutcome() = runBlocking {
        LocalServer().use { server ->
            db.projectDao().insert(project("custom-a"))
            // /a.m3u is never served, so custom-a's feed gets a 404.
            db.feedDao().insert(FeedEntity("custom-a-feed", "custom-a", "列表A", server.url("/a.m3u"), true))
            db.projectDao().insert(project("custom-b"))
            // The playlist has one entry, X; the assertion below still expects 没有可用频道 for 列表B.
            db.feedDao().insert(FeedEntity("custom-b-feed", "custom-b", "列表B",
                server.serve("/b.m3u", "#EXTM3U\n#EXTINF:-1,X\nhttp://x/1\n"), true))
            // custom-b holds a saved source and custom-a none; the order check at the end expects
            // b.m3u to be requested before a.m3u.
            put(ch("湖南卫视"), src("湖南卫视", server.serve("/hn.m3u8", "#EXTM3U\n"), project = "custom-b"))
            // Clears the error from app start so tvipError below comes from this refresh.
            db.projectDao().update(db.projectDao().get("tvip")!!.copy(lastError = null))
            val screen = phone()
            // Waits for the loaded home screen before tapping.
            assertTrue(waitFor { "只提供央视和卫视，播放失败会自动换地址" in screen.screenTexts() })

            screen.tap("刷新")
            // Allows 20 s because the tap refreshes tvip and both custom projects.
            assertTrue(waitFor(20_000) { failHint in screen.screenTexts() })
            assertTrue(waitFor { runBlocking { error("custom-a") } == "列表A: HTTP 404" })
            assertEquals("列表B: 没有可用频道", error("custom-b"))
            assertEquals(tvipError, error("tvip")) // its unreachable feed fell back to the bundled playlist
            // Copied under the server's lock because its request list is shared with the serving
            // thread.
            val asked = synchronized(server.requests) { server.requests.map { it.first } }
            // indexOf gives -1 for a path never asked: a missing b.m3u falls outside the range,
            // and a missing a.m3u makes the range 0 until -1 empty, so both must be asked with b
            // first; the list is the failure message.
            assertTrue(asked.toString(), asked.indexOf("/b.m3u") in 0 until asked.indexOf("/a.m3u"))
        }
    }

    @Test
    fun startFetchesMissingLogosIntoTheIconFolderAndTheListShowsThem() = runBlocking {
        LocalServer().use { server ->
            put(ch("湖南卫视", logo = server.serve("/hn.png", png)), src("湖南卫视", "http://h/1"))
            // A page is no logo, and a tiny icon file counts as missing: the logo index gives the icon.
            put(ch("浙江卫视", logo = server.serve("/page", "<html><body>a page, long enough to pass the size check</body></html>")),
                src("浙江卫视", "http://z/1"))
            // An 8-byte icon file for 浙江卫视; with its logo address serving a page, the index entry
            // below is its only usable logo.
            ChannelIcons(app.filesDir).write("浙江卫视", ByteArray(8))
            val indexed = server.serve("/zj.png", png)
            logoIndex("浙江卫视", indexed)
            // No logo and no index entry, so no icon file is expected for 东方卫视.
            put(ch("东方卫视"), src("东方卫视", "http://d/1"))

            // Fetching happens on a start without refresh as well.
            repo.start(refresh = false)
            val icons = ChannelIcons(app.filesDir)
            // Icons are one file per channel, kept under filesDir/channel_icons.
            assertEquals(File(app.filesDir, "channel_icons"), icons.file("湖南卫视").parentFile)
            listOf("湖南卫视", "浙江卫视").forEach { assertTrue(icons.existing(it)!!.readBytes().contentEquals(png)) }
            // The channel's logo column now holds the indexed address instead of the page.
            assertEquals(indexed, db.channelDao().get("浙江卫视")!!.logo)
            assertNull(icons.existing("东方卫视"))

            val screen = phone() // an icon shows as an image named after the channel, no icon as its first letter
            // Two 湖南卫视 texts: the row name and the icon's description; 东 is 东方卫视's first letter,
            // and 湖 must be absent since 湖南卫视 has an icon.
            val shown = waitFor { screen.screenTexts().let { t -> t.count { it == "湖南卫视" } == 2 && "东" in t && "湖" !in t } }
            assertTrue(screen.screenTexts().toString(), shown)
        }
    }

    @Test
    fun aLogoAddressThatFailsShowsTheFirstLetter() = runBlocking {
        LocalServer().use { server ->
            put(ch("云南卫视", logo = server.url("/yn.png")), src("云南卫视", "http://y/1"))
            val screen = phone() // the address 404s, the source is asked once and finds nothing
            // The list tries the address, the source tries it once, then the list tries it again.
            val tried = { synchronized(server.requests) { server.requests.count { it.first == "/yn.png" } } }
            // At least three, not exactly three, so extra list attempts do not fail the test; the
            // screen texts are the failure message.
            assertTrue(screen.screenTexts().toString(), waitFor { tried() >= 3 && "云" in screen.screenTexts() })
        }
    }

    @Test
    fun probeMarksDeadSourcesFailedAndDeletingThemSaysHowMany() = runBlocking {
        LocalServer().use { server ->
            ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")).use { rtsp ->
                val closedPort = ServerSocket(0).use { it.localPort }
                // The socket is closed here; the sender below sends packets to this port for the
                // whole start.
                val udpPort = DatagramSocket(0).use { it.localPort }
                // Alive: a playlist text, a 64-byte binary body, a 500 reply, an accepting RTSP
                // port and a UDP port that receives packets.
                val alive = listOf(
                    src("cctv1", server.serve("/ok.m3u8", "#EXTM3U\n")),
                    src("cctv1", server.serve("/ts", ByteArray(64) { 0x47 })),
                    src("cctv1", server.serve("/busy", "", 500)), // unknown: kept
                    src("cctv1", "rtsp://127.0.0.1:${rtsp.localPort}/live"),
                    src("cctv1", "udp://127.0.0.1:$udpPort"))
                // Dead: a 404, an HTML page, a UDP address without a port, and an RTSP port with
                // no listener.
                val dead = listOf(
                    src("cctv1", server.url("/gone.m3u8")),
                    src("cctv1", server.serve("/page", "<!DOCTYPE html><html></html>")),
                    src("cctv1", "udp://127.0.0.1"), // no port
                    src("cctv2", "rtsp://127.0.0.1:$closedPort/live"))
                // cctv1 gets all alive sources and three dead ones; cctv2 only the dead RTSP one,
                // so deleting failed sources leaves cctv2 with none.
                put(ch("cctv1", "CCTV-1 综合", "央视"), *(alive + dead.dropLast(1)).toTypedArray())
                put(ch("cctv2", "CCTV-2 财经", "央视"), dead.last())
                db.sourceDao().markFailed(alive[0].id) // marks are cleared before probing
                val ids = (alive + dead).map { it.id }.toSet()
                // Every source starts in the stable set; after the probe only the alive ones must
                // remain in it.
                ids.forEach { app.container.settings.rememberStable(it) }
                // Its own scope on IO, not a child of runBlocking, so it keeps sending while start
                // blocks this thread; the finally stops it even if start throws.
                val sender = CoroutineScope(Dispatchers.IO).launch {
                    DatagramSocket().use { out ->
                        while (isActive) {
                            out.send(DatagramPacket(ByteArray(188), 188, InetAddress.getByName("127.0.0.1"), udpPort))
                            Thread.sleep(50)
                        }
                    }
                }
                try {
                    repo.start(refresh = false) // start probes the saved sources
                } finally {
                    sender.cancel()
                }
                assertEquals(dead.map { it.id }.toSet(), db.sourceDao().all().filter { it.failed }.map { it.id }.toSet())
                // intersect ignores stable entries that belong to other sources.
                assertEquals(alive.map { it.id }.toSet(), app.container.settings.stableSources.first().intersect(ids))

                val settingsVm = SettingsViewModel.factory(app).create(SettingsViewModel::class.java)
                val said = mutableListOf<String>()
                // Started before deleteFailed so no message is missed; Unconfined lets it collect
                // as soon as a message is sent.
                val listener = CoroutineScope(Dispatchers.Unconfined).launch { settingsVm.message.collect { said += it } }
                settingsVm.deleteFailed()
                // 4 is the four dead sources: three on cctv1, one on cctv2.
                assertTrue(waitFor { said == listOf("已删除 4 条失效播放源") })
                assertEquals(alive.map { it.id }.toSet(), db.sourceDao().all().map { it.id }.toSet())
                assertNull(db.channelDao().get("cctv2")) // left without sources
                // A second delete finds nothing failed and says so.
                settingsVm.deleteFailed()
                assertTrue(waitFor { said.last() == "没有失效播放源" })
                listener.cancel()
            }
        }
    }

    @Test
    fun archiveRestoreRejectsOtherVersionsAndEmptyLibrariesAndSkipsOrphans() = runBlocking {
        // The direct file under Download/看电视/ is read when MediaStore has no entry.
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "看电视/看电视已存频道.json")
        file.parentFile!!.mkdirs()
        val channel = JSONObject().put("channelKey", "cctv1").put("displayName", "CCTV-1 综合").put("category", "央视")
        val source = JSONObject().put("id", "s1").put("channelKey", "cctv1").put("projectId", "tvip").put("streamUrl", "http://c1/1")
        // Each call overwrites the whole file and restores; the database is not cleared between
        // calls, so later calls restore onto what earlier ones left.
        fun restore(version: Int, channels: List<JSONObject>, sources: List<JSONObject>) = runBlocking {
            file.writeText(JSONObject().put("version", version).put("channels", JSONArray(channels))
                .put("sources", JSONArray(sources)).toString())
            repo.restoreSavedLibrary()
        }
        // Reparsing the text makes a new object, so the original JSON is left unchanged.
        fun copy(o: JSONObject, key: String, value: String) = JSONObject(o.toString()).put(key, value)

        // Version 2 is rejected: nothing is restored.
        restore(2, listOf(channel), listOf(source))
        assertTrue(db.channelDao().all().isEmpty())
        // A version 1 file with no channels is rejected as empty, so its source is not written
        // either.
        restore(1, emptyList(), listOf(source))
        assertTrue(db.sourceDao().all().isEmpty())
        // A channel whose only source names an unknown project is dropped; so is a channel entry without a key.
        val orphan = copy(copy(source, "id", "s2"), "projectId", "gone").put("channelKey", "cctv2")
        // Three channels: cctv1, cctv2 whose only source s2 names the unknown project gone, and an
        // entry without channelKey; only cctv1 and s1 survive.
        restore(1, listOf(channel, copy(channel, "channelKey", "cctv2"), JSONObject().put("displayName", "无键")), listOf(source, orphan))
        assertEquals(listOf("cctv1"), db.channelDao().all().map { it.channelKey })
        // qualityLabel is absent from the JSON and is restored as 自动.
        assertEquals(listOf("s1" to "自动"), db.sourceDao().all().map { it.id to it.qualityLabel })
        // A library that is not empty is never restored over.
        restore(1, listOf(copy(channel, "channelKey", "cctv3")), listOf(copy(source, "channelKey", "cctv3")))
        assertEquals(listOf("cctv1"), db.channelDao().all().map { it.channelKey })
    }

    @Test
    fun libraryRecentRowKeepsTwelveNewestAndListRulesHold() = runBlocking {
        // Channel n has played = n × 1000 and one source of rank n labelled Ln; only cctv2's
        // source is failed.
        for (n in 1..13) put(ch("cctv$n", "CCTV-$n", "央视", played = n * 1000L), src("cctv$n", "http://c$n/1", n, "L$n", failed = n == 2))
        // A second failed source, rank 1 and labelled 低, so every source of cctv2 has failed.
        db.sourceDao().insertAll(listOf(src("cctv2", "http://c2/2", 1, "低", failed = true)))
        put(ch("cctv3x", "其他台", "其他"), src("cctv3x", "http://x/1")) // not a live category: never listed
        put(ch("浙江卫视")) // no source: listed with "—"
        val vm = phone().library()
        // 14 is the 13 CCTV channels plus 浙江卫视; cctv3x is left out.
        assertTrue(waitFor { vm.ui.value.channels.size == 14 })
        val ui = vm.ui.value
        // The twelve newest by play time, cctv13 (13000) down to cctv2 (2000); cctv1, the oldest,
        // is dropped.
        assertEquals((13 downTo 2).map { "cctv$it" }, ui.recent.map { it.channelKey })
        assertEquals("cctv13", ui.lastChannelKey)
        // Every source failed: the best of all still labels the channel.
        assertEquals("L2", ui.channels.first { it.channelKey == "cctv2" }.bestQualityLabel)
        // Last comes 浙江卫视, the only 卫视 channel, with no sources.
        assertEquals(Triple("—", 0, 0), ui.channels.last().let { Triple(it.bestQualityLabel, it.sourceCount, it.failedCount) })
        assertFalse(ui.channels.any { it.channelKey == "cctv3x" })

        vm.setFilter("最近")
        assertTrue(waitFor { vm.ui.value.filter == "最近" })
        // 最近 lists all 13 played channels, cctv1 included, though the recent row drops it.
        assertEquals((13 downTo 1).map { "cctv$it" }, vm.ui.value.channels.map { it.channelKey })
        assertTrue(vm.ui.value.recent.isEmpty()) // the recent row shows only on 全部 without a query
        vm.setFilter("全部")
        // The query keeps its spaces as typed, yet the match below still finds CCTV-10 to CCTV-13,
        // so the spaces do not take part in matching.
        vm.setQuery(" CCTV-1 ")
        assertTrue(waitFor { vm.ui.value.query == " CCTV-1 " && vm.ui.value.filter == "全部" })
        // CCTV-1 matches every name that starts with it: cctv1 and cctv10 to cctv13, in list
        // order.
        assertEquals(listOf("cctv1", "cctv10", "cctv11", "cctv12", "cctv13"), vm.ui.value.channels.map { it.channelKey })
        assertTrue(vm.ui.value.recent.isEmpty())
    }

    @Test
    fun oneRefreshPerProjectAtATimeAndAnUnchangedFeedSucceeds() = runBlocking {
        db.projectDao().insert(project("custom-h"))
        // A socket that accepts but never answers keeps the first refresh waiting.
        ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")).use { hang ->
            db.feedDao().insert(FeedEntity("custom-h-feed", "custom-h", "列表", "http://127.0.0.1:${hang.localPort}/p.m3u", true))
            // On IO, so this thread is free to accept the refresh's connection.
            val first = async(Dispatchers.IO) { repo.refreshProject("custom-h", false) }
            val held = hang.accept() // the first refresh waits for its answer
            // While the first refresh waits, refreshing holds the project id.
            assertEquals(setOf("custom-h"), repo.refreshing.value)
            repo.refreshProject("custom-h", false) // returns at once: the project is locked
            hang.soTimeout = 300
            // No second connection comes within 300 ms, so the locked call sent no request.
            assertTrue(runCatching { hang.accept() }.exceptionOrNull() is SocketTimeoutException)
            // Closing both sockets makes the waiting refresh fail, so await returns.
            hang.close()
            held.close()
            first.await()
        }
        // The error is the feed name 列表, a colon and the failure text.
        assertTrue(error("custom-h")!!.startsWith("列表: "))
        // The failed refresh still drops the project from refreshing.
        assertTrue(repo.refreshing.value.isEmpty())
        // The lock is released: a later refresh runs, and a 304 counts as success.
        LocalServer().use { server ->
            db.feedDao().update(db.feedDao().get("custom-h-feed")!!.copy(urls = server.serve("/p.m3u", ByteArray(0), 304)))
            repo.refreshProject("custom-h", false)
            assertNull(error("custom-h"))
            assertNotNull(db.projectDao().get("custom-h")!!.lastSuccessAt)
        }
        // With its only feed disabled the next refresh records 没有启用的播放列表 instead of fetching.
        db.feedDao().setEnabled("custom-h-feed", false)
        repo.refreshProject("custom-h", false)
        assertEquals("没有启用的播放列表", error("custom-h"))
    }

    /** Screen.kt's tap takes the first match; a row's star shares its label with the 收藏 chip before it. */
    private fun Activity.tapStar(description: String) {
        // Matches when the description list holds the text, not only when it equals it.
        var node: SemanticsNode? = nodes().last { description in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
        // Walks up the parents, since the node carrying the description need not carry the click
        // action itself.
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        // The !! fails the test when no ancestor is clickable.
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun Activity.search(text: String) {
        // The search field is the first node with a SetText action; the given text replaces the
        // field's content.
        nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }
}
