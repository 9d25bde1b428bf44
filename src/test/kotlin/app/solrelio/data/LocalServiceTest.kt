/*
 * Checks that the local library service keeps likes, plays and playlists on disk and reads them
 * back correctly. Each test changes state through LocalService, then calls reload so the next read
 * has to come from the JSON files under filesDir. That makes every assertion after reload a test
 * of what was written, not of what stayed in memory. setUp resets TestHost and then calls
 * LocalLibrary.init, and that order holds before every LocalService call.
 */
package app.solrelio.data

import app.solrelio.TestHost
import app.solrelio.TestHost.context
import app.solrelio.data.local.LocalLibrary
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalServiceTest {
    /**
     * Only the id changes between songs, and ids reduces a list to its video ids, so assertions
     * compare membership and order alone.
     */
    private fun song(id: String) = Song(youtubeVideoId = id, title = "Titel $id", artist = "Band", thumbnail = "", duration = 120)
    private val List<Song>.ids get() = map { it.youtubeVideoId }

    /** The library is read from its files again, as after a restart. */
    private fun reload() { LocalLibrary.loaded = false }

    @Before fun setUp() { TestHost.reset(); LocalLibrary.init(context) }

    @Test fun `likes, plays and playlists are kept in filesDir and read back after a restart`() = runBlocking {
        LocalService.like(song("a")); LocalService.like(song("b"))
        LocalService.unlike(VideoIdBody("a"))
        LocalService.recordPlay(song("a")); LocalService.recordPlay(song("b"))
        val pl = LocalService.createPlaylist(CreatePlaylistBody("Roadtrip", null, listOf(song("a")))).playlist!!
        // The name is padded with spaces, and the check below expects plain "Urlaub", so
        // updatePlaylist must trim it.
        LocalService.updatePlaylist(pl.id, UpdatePlaylistBody(name = "  Urlaub "))
        LocalService.addSongToPlaylist(pl.id, song("b"))
        // After adding b and removing a, the playlist holds only b, which is where the songCount
        // of 1 comes from.
        LocalService.removeSongFromPlaylist(pl.id, VideoIdBody("a"))
        // This playlist is created and deleted straight away, so single() below only passes if the
        // deletion is persisted too.
        val gone = LocalService.createPlaylist(CreatePlaylistBody("Weg")).playlist!!
        LocalService.deletePlaylist(gone.id)

        reload()
        assertTrue(File(context.filesDir, "library/playlists.json").exists())
        assertEquals(listOf("b"), LocalService.liked().songs.ids)
        // Recent is newest first: a was played, then b, giving b, a. Unliking a earlier has no
        // effect here.
        assertEquals(listOf("b", "a"), LocalService.recent().songs.ids)
        val summary = LocalService.playlists().playlists.single()
        assertEquals("Urlaub" to 1, summary.name to summary.songCount)
        val detail = LocalService.playlist(pl.id).playlist!!
        assertEquals(listOf("b") to "private", detail.songs.ids to detail.visibility)
    }

    /**
     * 51 plays push s1 out, leaving s51 down to s2. Replaying s10 moves it to the front, so the
     * list starts s10, s51, s50, still holds 50 entries and has s10 only once.
     */
    @Test fun `recent keeps the 50 newest and moves a replay to the front`() = runBlocking {
        (1..51).forEach { LocalService.recordPlay(song("s$it")) }
        LocalService.recordPlay(song("s10"))
        reload()
        val recent = LocalService.recent().songs.ids
        assertEquals(50, recent.size)
        assertEquals(listOf("s10", "s51", "s50"), recent.take(3))
        assertTrue("s1" !in recent && recent.count { it == "s10" } == 1)
    }

    @Test fun `legacy downloads playlists json is migrated once`() = runBlocking {
        File(context.filesDir, "downloads").mkdirs()
        // The cover is empty, and the only song's thumbnail is "t", which the assertion below
        // expects as the cover. "alt2" has no songs, and single() expects only "Alt" to survive.
        File(context.filesDir, "downloads/playlists.json").writeText(
            """[{"playlistId":"alt1","name":"Alt","cover":"","songs":[{"videoId":"x","title":"X","artist":"Y","thumbnail":"t","duration":90}]},
               {"playlistId":"alt2","name":"Ohne Songs"}]""")
        reload(); LocalLibrary.init(context)
        // The migration finishes asynchronously, so the test waits for summaries to appear before
        // going on.
        TestHost.waitUntil("Migration") { LocalLibrary.summariesFlow.value.isNotEmpty() }
        // A second load over the same files checks that migration runs only once; a repeat would
        // make single() fail. The sleep gives any repeated background work time to show up before
        // the count.
        reload(); LocalLibrary.init(context)
        runBlocking { LocalLibrary.ensureLoaded() }
        Thread.sleep(300)
        val pl = LocalService.playlists().playlists.single()
        assertEquals(Triple("Alt", 1, "t"), Triple(pl.name, pl.songCount, pl.cover))
        assertEquals(listOf("x"), LocalService.playlist("alt1").playlist!!.songs.ids)
    }

    @Test fun `unreadable files read as empty and are replaced by the next write`() = runBlocking {
        // Both files hold broken JSON; loading must give empty lists rather than throw.
        File(context.filesDir, "library/liked.json").writeText("{kaputt")
        File(context.filesDir, "library/playlists.json").writeText("[")
        reload()
        assertEquals(emptyList<Song>(), LocalService.liked().songs)
        assertEquals(emptyList<PlaylistSummary>(), LocalService.playlists().playlists)
        // This like rewrites liked.json, so after the next reload only "c" is left.
        LocalService.like(song("c"))
        reload()
        assertEquals(listOf("c"), LocalService.liked().songs.ids)
    }
}
