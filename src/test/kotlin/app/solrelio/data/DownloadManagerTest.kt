package app.solrelio.data

import app.solrelio.TestHost
import app.solrelio.TestHost.context
import app.solrelio.TestHost.waitUntil
import app.solrelio.data.local.LocalYouTube
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Downloads as the app starts them, against the stand-in from stubs/. */
@RunWith(RobolectricTestRunner::class)
class DownloadManagerTest {
    private fun song(id: String, title: String) = Song(youtubeVideoId = id, title = title, artist = "Band", thumbnail = "")
    private val big = song("song0000001", "Sonnenaufgang")      // 400,000 bytes: segmented
    private val mid = song("song0000002", "Nachtfahrt")         // 300,000 bytes: segmented
    private val small = song("song0000003", "Chill Welle")      // 100,000 bytes: single stream
    private val dir get() = File(context.filesDir, "downloads")

    /** Range headers of the stand-in's audio requests, in order (null: none). */
    private fun mediaRanges(): List<String?> {
        val arr = JSONArray(TestHost.stub("/_stub/requests"))
        return (0 until arr.length()).map { arr.getJSONObject(it) }.filter { it.getString("path") == "/videoplayback" }
            .map { o -> if (o.isNull("range")) null else o.getString("range") }
    }

    private fun download(vararg songs: Song) {
        DownloadManager.enqueue(songs.toList())
        waitUntil("Downloads fertig") { songs.all { DownloadManager.statusOf(it.youtubeVideoId) !is DownloadManager.Status.Pending &&
            DownloadManager.statusOf(it.youtubeVideoId) !is DownloadManager.Status.Progress } }
    }

    @Before fun setUp() {
        TestHost.reset(); LocalYouTube.cache.clear()
        // init clears .tmp leftovers on an IO thread: a download started before that has run would
        // lose its own .tmp file. A leftover of our own shows when the clean-up has listed the folder.
        val leftover = File(DownloadManager.dir(context), "vorher.tmp").apply { writeText("x") }
        DownloadManager.init(context)
        waitUntil("Reste gelöscht") { !leftover.exists() }
    }

    @Test fun `a large song downloads in six Range segments and is done with its file, size and codec`() {
        DownloadManager.enqueue(listOf(big))
        assertTrue(DownloadManager.statusOf(big.youtubeVideoId).let { it is DownloadManager.Status.Pending || it is DownloadManager.Status.Progress })
        download(big)
        assertEquals(DownloadManager.Status.Done, DownloadManager.statusOf(big.youtubeVideoId))
        val d = DownloadManager.songFor(big.youtubeVideoId)!!
        assertEquals(Triple(400000L, "MP3", "Sonnenaufgang"), Triple(d.sizeBytes, d.codec, d.title))
        assertEquals(File(dir, "song0000001.m4a"), DownloadManager.fileFor(big.youtubeVideoId))
        assertEquals(6, mediaRanges().count { it != null && it.startsWith("bytes=") })
        assertTrue(mediaRanges().contains("bytes=333330-399999"))
    }

    @Test fun `a small song takes the single stream, and a server ignoring Range falls back to it`() {
        download(small)
        assertEquals(listOf<String?>(null), mediaRanges())
        assertEquals(100000L, DownloadManager.fileFor(small.youtubeVideoId)!!.length())

        TestHost.stub("/_stub/config?ignoreRange=1")
        download(mid)
        assertEquals(DownloadManager.Status.Done, DownloadManager.statusOf(mid.youtubeVideoId))
        assertEquals(300000L, DownloadManager.fileFor(mid.youtubeVideoId)!!.length())
        assertEquals(null, mediaRanges().last())
    }

    @Test fun `a response that is not audio fails after two attempts with its message`() {
        val bad = song("noaudio0001", "Kaputte Datei")
        download(bad)
        assertEquals(DownloadManager.Status.Failed("Datei ist kein Audio (unvollständiger Download)", "Kaputte Datei"),
            DownloadManager.statusOf(bad.youtubeVideoId))
        assertEquals(2, mediaRanges().size)
        assertTrue(dir.listFiles()!!.none { it.name.startsWith("noaudio0001") })
    }

    @Test fun `delete and deleteAll remove files, statuses and queued songs`() {
        // Each delete runs while nothing else writes the state: the state is replaced without a
        // lock, so a delete beside a running download can lose either write. A waiting song is
        // put in the queue directly, as the worker would find it.
        download(small, mid)
        DownloadManager.delete(mid.youtubeVideoId)
        waitUntil("gelöscht") { DownloadManager.state.value.songs.map { it.videoId } == listOf(small.youtubeVideoId) }
        assertEquals(null, DownloadManager.statusOf(mid.youtubeVideoId))
        assertFalse(File(dir, "song0000002.m4a").exists())
        assertTrue(File(dir, "song0000003.m4a").exists())

        DownloadManager.queue.add(mid)
        DownloadManager.saveOfflinePlaylist("p1", "Offline", null, listOf(small))
        waitUntil("Playlist gespeichert") { File(dir, "playlists.json").let { it.exists() && "p1" in it.readText() } }
        DownloadManager.deleteAll()
        waitUntil("alles gelöscht") { DownloadManager.state.value.statuses.isEmpty() }
        assertTrue(DownloadManager.queue.isEmpty())
        assertEquals(emptyList<DownloadManager.DownloadedSong>(), DownloadManager.state.value.songs)
        assertEquals(emptyList<DownloadManager.OfflinePlaylist>(), DownloadManager.offlinePlaylistsList())
        assertTrue(dir.listFiles()!!.none { it.name.endsWith(".m4a") })

        DownloadManager.queue.add(big)
        DownloadManager.delete(big.youtubeVideoId)
        waitUntil("aus der Warteschlange") { DownloadManager.queue.isEmpty() }
    }

    @Test fun `index json survives init, drops entries without a file and init clears tmp leftovers`() {
        download(small, big)
        // The index is written after the last status: init must not read it while it is written.
        waitUntil("Index gespeichert") { File(dir, "index.json").readText().let { "song0000001" in it && "song0000003" in it } }
        File(dir, "song0000001.m4a").delete()
        File(dir, "rest.m4a.tmp").writeText("x")
        // A new process: fresh state, and init runs again.
        DownloadManager._state.value = DownloadManager.State()
        DownloadManager.appContext = null
        DownloadManager.init(context)
        assertEquals(listOf("song0000003"), DownloadManager.state.value.songs.map { it.videoId })
        assertTrue(DownloadManager.isDownloaded("song0000003"))
        waitUntil("tmp gelöscht") { !File(dir, "rest.m4a.tmp").exists() }
    }

    @Test fun `init again in the same process, as an activity created again calls it, keeps a running download`() {
        download(small)
        waitUntil("Index gespeichert") { File(dir, "index.json").let { it.exists() && "song0000003" in it.readText() } }
        DownloadManager.enqueue(listOf(big))
        DownloadManager.init(context)
        assertTrue(DownloadManager.statusOf(big.youtubeVideoId).let { it is DownloadManager.Status.Pending || it is DownloadManager.Status.Progress })
        download(big)
        assertEquals(DownloadManager.Status.Done, DownloadManager.statusOf(big.youtubeVideoId))
        assertEquals(6, mediaRanges().count { it != null })
    }

    @Test fun `offline playlists are listed newest first, deleted and survive init`() {
        // Each save writes the file on its own IO coroutine: each step waits for its write, so
        // that no write is still running when init reads the file.
        val file = File(dir, "playlists.json")
        DownloadManager.saveOfflinePlaylist("p1", "Erste", null, listOf(small))
        waitUntil("p1 gespeichert") { file.exists() && "p1" in file.readText() }
        Thread.sleep(5)
        DownloadManager.saveOfflinePlaylist("p2", "Zweite", "cover", listOf(big, small))
        waitUntil("p2 gespeichert") { file.readText().let { "p2" in it && "p1" in it } }
        assertEquals(listOf("p2", "p1"), DownloadManager.offlinePlaylistsList().map { it.playlistId })
        DownloadManager.deleteOfflinePlaylist("p1")
        waitUntil("gespeichert") { file.readText().let { "p2" in it && "p1" !in it } }
        DownloadManager.offlinePlaylists.clear()
        DownloadManager.appContext = null
        DownloadManager.init(context)
        val p = DownloadManager.offlinePlaylistsList().single()
        assertEquals(listOf("Zweite", "cover", "song0000001,song0000003"),
            listOf(p.name, p.cover, p.songs.joinToString(",") { it.youtubeVideoId }))
    }

    @Test fun `offline playlists saved in quick succession are all written, with no error on the IO threads`() {
        // Each save iterates the map on an IO thread while the next one changes it, and all of
        // them write the same file.
        val errors = java.util.Collections.synchronizedList(mutableListOf<Throwable>())
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> errors += e }
        try {
            repeat(300) { DownloadManager.saveOfflinePlaylist("p$it", "Liste $it", null, listOf(small, big)) }
            waitUntil("alle 300 gespeichert") { runCatching { JSONArray(File(dir, "playlists.json").readText()).length() == 300 }.getOrDefault(false) }
        } finally { Thread.setDefaultUncaughtExceptionHandler(handler) }
        assertEquals(emptyList<String>(), errors.map { it.toString() }.distinct())
    }
}
