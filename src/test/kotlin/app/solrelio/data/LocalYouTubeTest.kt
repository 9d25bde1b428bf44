/*
 * Tests search, stream resolution and playlist imports against the stub server reached through
 * TestHost. Each test checks both what LocalService or LocalYouTube returns and the stub's request
 * log. requests() reads that log as endpoint paths paired with their original hosts. That lets
 * tests check which client was used and whether a call reached the network at all. failsWith pins
 * the exact IOException message. setUp clears LocalYouTube.cache, so stream requests can be
 * counted from zero.
 */
package app.solrelio.data

import app.solrelio.TestHost
import app.solrelio.data.local.LocalYouTube
import java.io.IOException
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Search, streams and imports as the app calls them, against the stand-in from stubs/. */
@RunWith(RobolectricTestRunner::class)
class LocalYouTubeTest {
    private val List<Song>.ids get() = map { it.youtubeVideoId }

    /** The stand-in's log: endpoint paths and original hosts, in order. */
    private fun requests(): List<Pair<String, String?>> {
        // Each log entry is an object with "path" and "host". A JSON null host becomes a Kotlin
        // null, not the string "null".
        val arr = JSONArray(TestHost.stub("/_stub/requests"))
        return (0 until arr.length()).map { arr.getJSONObject(it).let { o -> o.getString("path") to if (o.isNull("host")) null else o.getString("host") } }
    }

    private fun failsWith(message: String, block: suspend () -> Unit) = runBlocking {
        // If the block returns normally, fail throws an AssertionError, which is not an
        // IOException. It therefore escapes the catch and fails the test. Any other exception type
        // also propagates.
        try { block(); fail("keine IOException") } catch (e: IOException) { assertEquals(message, e.message) }
    }

    @Before fun setUp() { TestHost.reset(); LocalYouTube.cache.clear() }

    @Test fun `search finds catalogue songs, songs before videos`() = runBlocking {
        // The query is lowercase, yet it matches "Nachtfahrt". The song result (song0000002) is
        // expected ahead of the video result.
        val songs = LocalService.search("nachtfahrt").songs
        assertEquals(listOf("song0000002", "video000001"), songs.ids)
        val s = songs.first()
        assertEquals(listOf("Nachtfahrt", "Die Kometen", "187"), listOf(s.title, s.artist, s.duration.toString()))
        // Thumbnails must point at the base URL that TestHost.useStub() returns.
        assertTrue(s.thumbnail.startsWith(TestHost.useStub()))
        // The music client's host is expected for the last search request.
        assertEquals("music.youtube.com", requests().last { it.first.endsWith("/search") }.second)
    }

    @Test fun `search falls back to the web client, is empty for a blank query and fails when nothing matches`() = runBlocking {
        assertEquals(listOf("webonly0001"), LocalService.search("Gitarren Tutorial").songs.ids)
        assertEquals(listOf("music.youtube.com", "www.youtube.com"), requests().filter { it.first.endsWith("/search") }.map { it.second })
        // The log is cleared so the empty check below proves that a blank query sends no request
        // at all.
        TestHost.stub("/_stub/reset")
        assertEquals(emptyList<Song>(), LocalService.search("   ").songs)
        assertEquals(emptyList<Pair<String, String?>>(), requests())
        // The query is trimmed before it goes into the message, so " zzz " shows up as „zzz“.
        failsWith("Nichts gefunden für „zzz“ – prüfe dein Internet oder versuche einen anderen Begriff.") { LocalService.search(" zzz ") }
    }

    @Test fun `resolveStream picks the direct audio format, caches it and keys downloads apart`() = runBlocking {
        val s = LocalYouTube.resolveStream("song0000001")
        // The itag=140 format is picked. The first three bytes of the file behind the returned URL
        // read "ID3".
        assertTrue(s.url, s.url.endsWith("itag=140"))
        assertEquals("audio/mpeg" to 400000L, s.mimeType to s.contentLength)
        assertEquals("ID3", URL(s.url).openStream().use { String(it.readNBytes(3)) })
        // This counts /player requests in the log, so it shows whether resolveStream went to the
        // network.
        val players = { requests().count { it.first.endsWith("/player") } }
        val before = players()
        // The second call returns an equal result with no new /player request, so it was served
        // from the cache. A forDownload call still costs exactly one more request.
        assertEquals(s, LocalYouTube.resolveStream("song0000001"))
        assertEquals(before, players())
        LocalYouTube.resolveStream("song0000001", forDownload = true)
        assertEquals(before + 1, players())
    }

    @Test fun `an unplayable or unknown id fails with playabilityMessage's text`() {
        // Each message is a status-based prefix followed by the stub's reason text.
        failsWith("Video erfordert eine Anmeldung (evtl. altersbeschränkt): Bestätige dein Alter.") { LocalYouTube.resolveStream("locked00001") }
        failsWith("Video nicht verfügbar: Dieses Video ist nicht verfügbar.") { LocalYouTube.resolveStream("unbekannt01") }
    }

    @Test fun `a YouTube playlist imports from a link or a bare id, across continuations`() = runBlocking {
        val all = listOf("song0000001", "song0000002", "song0000003", "video000001", "song0000004")
        // A full link with an extra si parameter and a bare id wrapped in whitespace and a newline
        // must give the same result.
        for (input in listOf("https://music.youtube.com/playlist?list=PLvybe0000000001&si=x", " PLvybe0000000001\n")) {
            val r = LocalService.importPlaylist(ImportPlaylistBody(input))
            // All five songs come back and total is 5, although the stub serves them across
            // continuation pages.
            assertEquals(listOf("Sommer Hits", "youtube", all, 5), listOf(r.title, r.source, r.songs.ids, r.total))
        }
    }

    @Test fun `Spotify playlists, albums and tracks import through their titles`() = runBlocking {
        val pl = LocalService.importPlaylist(ImportPlaylistBody("https://open.spotify.com/intl-de/playlist/5pVybePlaylist01?si=abc"))
        // total counts the four source tracks, while songs holds only the two that were found on
        // YouTube. This shows total can exceed songs.size.
        assertEquals(listOf("Spotify Sommer", "spotify", listOf("song0000001", "song0000002"), 4), listOf(pl.title, pl.source, pl.songs.ids, pl.total))
        val album = LocalService.importPlaylist(ImportPlaylistBody("https://open.spotify.com/album/4aVybeAlbum0001"))
        assertEquals(listOf("Kometen & Schweif", listOf("song0000002", "song0000004", "song0000001"), 3), listOf(album.title, album.songs.ids, album.total))
        // A link without a scheme is still recognised as a Spotify track.
        val track = LocalService.importPlaylist(ImportPlaylistBody("open.spotify.com/track/3tVybeTrack0001"))
        assertEquals(listOf("Chill Welle", listOf("song0000003"), 1), listOf(track.title, track.songs.ids, track.total))
    }

    @Test fun `a blank or unsupported link fails with its message`() {
        // Blank input and a foreign host each fail with their own message.
        failsWith("Bitte einen Link einfügen.") { LocalService.importPlaylist(ImportPlaylistBody("  ")) }
        failsWith("Link wird nicht unterstützt (YouTube-/Spotify-Playlist, -Album oder -Song erwartet).") {
            LocalService.importPlaylist(ImportPlaylistBody("https://example.org/liste"))
        }
    }
}
