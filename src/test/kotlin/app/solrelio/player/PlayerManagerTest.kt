/*
 * Tests PlayerManager under Robolectric as the app uses it. LocalLibrary, DownloadManager and
 * PlayerManager are initialised in that order before each test. Queue changes, playback and
 * history updates arrive asynchronously, so tests wait with waitUntil on PlayerManager.state and
 * on the player's media items instead of asserting right after a call. startedService and tap
 * bring in PlaybackService the way the system would: they take the intent that playQueue started
 * and replay notification action intents through onStartCommand. Streams and downloads are served
 * by the stub server.
 */
package app.solrelio.player

import android.app.Notification
import android.content.Intent
import androidx.core.app.NotificationCompat
import app.solrelio.TestHost
import app.solrelio.TestHost.context
import app.solrelio.TestHost.waitUntil
import app.solrelio.data.DownloadManager
import app.solrelio.data.Song
import app.solrelio.data.local.LocalLibrary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Playback as VybeRoot starts it, against the stand-in from stubs/. */
@RunWith(RobolectricTestRunner::class)
class PlayerManagerTest {
    private fun song(id: String, title: String) = Song(youtubeVideoId = id, title = title, artist = "Band", thumbnail = "")
    private val a = song("song0000001", "Sonnenaufgang")
    private val b = song("song0000002", "Nachtfahrt")
    private val c = song("song0000004", "Rock & Roll Nacht")
    private val d = song("song0000003", "Chill Welle")
    /**
     * These are getters, so every read, including the ones inside waitUntil lambdas, sees the
     * current value.
     */
    private val state get() = PlayerManager.state.value
    /**
     * Throws if PlayerManager.init has not created a player yet.
     */
    private val player get() = PlayerManager.player!!
    private val ids get() = state.queue.map { it.youtubeVideoId }

    @Before fun setUp() {
        TestHost.reset()
        LocalLibrary.init(context); DownloadManager.init(context); PlayerManager.init(context)
    }

    private fun playAndWait(songs: List<Song>, index: Int, count: Int) {
        PlayerManager.playQueue(context, songs, index)
        // Both the player's item count and the state queue must reach count. count can be smaller
        // than songs.size when songs are dropped, as in the unresolvable and offline tests.
        waitUntil("Warteschlange geladen") { PlayerManager.player?.mediaItemCount == count && state.queue.size == count }
    }

    /** The service as the system would run it for the intent that playQueue started. */
    private fun startedService(): PlaybackService {
        // nextStartedService takes the start intent recorded by the shadow application. Checking
        // its component makes sure it is the one for PlaybackService.
        val intent = shadowOf(context as android.app.Application).nextStartedService
        assertEquals(PlaybackService::class.java.name, intent.component!!.className)
        return Robolectric.buildService(PlaybackService::class.java, intent).create().startCommand(0, 1).get()
    }

    private fun PlaybackService.tap(n: Notification, title: String) {
        val action = n.actions.first { it.title == title }
        // savedIntent is the intent wrapped in the action's PendingIntent. Delivering it with
        // start id 2 is treated like a tap on the button.
        onStartCommand(shadowOf(action.actionIntent).savedIntent, 0, 2)
        waitUntil("nach $title") { true }
    }

    @Test fun `a queue plays at the chosen song, with the notification and its actions`() {
        // Index 1 starts the queue at b, not at the first song.
        playAndWait(listOf(a, b, c), 1, 3)
        assertEquals(1, player.currentMediaItemIndex)
        assertEquals(Triple(listOf(a, b, c), 1, b), Triple(state.queue, state.currentIndex, state.current))
        waitUntil("spielt") { state.isPlaying }

        val service = startedService()
        val n = shadowOf(service).lastForegroundNotification!!
        assertEquals("Nachtfahrt", n.extras.getString(NotificationCompat.EXTRA_TITLE))
        // While playing, the notification shows exactly these three actions, in this order.
        assertEquals(listOf("Zurück", "Pause", "Weiter"), n.actions.map { it.title.toString() })

        // Weiter moves from b at index 1 to c. prev() then goes back to b at index 1.
        service.tap(n, "Weiter")
        waitUntil("nächster Song") { state.current == c }
        PlayerManager.prev()
        waitUntil("voriger Song") { state.current == b && player.currentMediaItemIndex == 1 }
        // The actions of the notification captured earlier still work: Pause clears playWhenReady,
        // and toggle sets it again.
        service.tap(n, "Pause")
        assertFalse(player.playWhenReady)
        PlayerManager.toggle()
        assertTrue(player.playWhenReady)
    }

    @Test fun `each song that starts goes to the front of recently played, a queue edit adds nothing`() {
        playAndWait(listOf(a), 0, 1)
        waitUntil("im Verlauf") { LocalLibrary.recentFlow.value == listOf(a) }
        // Trace: playing a gives [a]; recording c directly gives [c, a]. Inserting b with playNext
        // records nothing. next() starts b, which gives [b, c, a].
        kotlinx.coroutines.runBlocking { LocalLibrary.recordPlay(c) }
        PlayerManager.playNext(b)
        waitUntil("eingefügt") { player.mediaItemCount == 2 }
        PlayerManager.next()
        waitUntil("im Verlauf") { LocalLibrary.recentFlow.value.firstOrNull() == b }
        assertEquals(listOf(b, c, a), LocalLibrary.recentFlow.value)
    }

    @Test fun `playNext inserts after the current song, remove and move keep it`() {
        playAndWait(listOf(a, b, c), 1, 3)
        // With b current at index 1, d goes in right after it: a, b, d, c. b stays current at
        // index 1.
        PlayerManager.playNext(d)
        waitUntil("eingefügt") { ids == listOf(a, b, d, c).map { it.youtubeVideoId } && player.mediaItemCount == 4 }
        assertEquals(b to 1, state.current to player.currentMediaItemIndex)

        // Removing index 0 shifts b to index 0 without changing the current song.
        PlayerManager.removeFromQueue(0)
        waitUntil("entfernt") { state.queue == listOf(b, d, c) && player.mediaItemCount == 3 }
        assertEquals(b to 0, state.current to player.currentMediaItemIndex)

        // Moving b from index 0 to 2 gives d, c, b, and both the state and the player follow b to
        // index 2.
        PlayerManager.moveInQueue(0, 2)
        waitUntil("verschoben") { state.queue == listOf(d, c, b) }
        assertEquals(Triple(b, 2, 2), Triple(state.current, state.currentIndex, player.currentMediaItemIndex))
    }

    @Test fun `removing another song keeps the playing song's position, a song downloaded since plays from its file`() {
        playAndWait(listOf(b, d, a), 0, 3)
        DownloadManager.enqueue(listOf(d))
        waitUntil("heruntergeladen") { DownloadManager.isDownloaded(d.youtubeVideoId) }
        PlayerManager.seekTo(5_000)
        waitUntil("gespult") { player.currentPosition >= 5_000 }
        // Removing a (index 2) keeps b and its position of at least 5,000 ms. The item for d at
        // index 1 is now expected to use a file URI from the finished download.
        PlayerManager.removeFromQueue(2)
        waitUntil("entfernt") { state.queue == listOf(b, d) && player.mediaItemCount == 2 }
        assertEquals(b to 0, state.current to player.currentMediaItemIndex)
        assertTrue(player.currentPosition.toString(), player.currentPosition >= 5_000)
        assertEquals("file", player.getMediaItemAt(1).localConfiguration!!.uri.scheme)
    }

    @Test fun `an unresolvable song is dropped with its message`() {
        // Start index 2 is b. unbekannt01 fails to resolve and is dropped, leaving two items with
        // b current and one failure counted in the error.
        playAndWait(listOf(a, song("unbekannt01", "Fehlt"), b), 2, 2)
        assertEquals(listOf(a, b), state.queue)
        assertEquals(b, state.current)
        assertEquals("1 Songs konnten nicht geladen werden", state.error)
    }

    @Test fun `offline only the downloaded song plays, from its file`() {
        DownloadManager.enqueue(listOf(d))
        waitUntil("heruntergeladen") { DownloadManager.isDownloaded(d.youtubeVideoId) }
        TestHost.network(false)
        // Offline, only the downloaded d is kept. a and b are skipped, which gives the count of 2
        // in the error, and d plays from a file URI.
        playAndWait(listOf(a, d, b), 0, 1)
        assertEquals(listOf(d), state.queue)
        assertEquals("Offline: 2 Songs ohne Download übersprungen", state.error)
        assertEquals("file", player.currentMediaItem!!.localConfiguration!!.uri.scheme)

        PlayerManager.playQueue(context, listOf(a, b), 0)
        // This is checked with no wait, so when no song at all is downloaded, the error must
        // already be set when playQueue returns.
        assertEquals("Kein Internet und keine Downloads vorhanden", state.error)
    }

    @Test fun `repeated player errors stop playback with the listener's message`() {
        playAndWait(listOf(song("noaudio0001", "Kaputte Datei")), 0, 1)
        // noaudio0001 keeps failing in the player. The test allows up to 40,000 for the listener
        // to give up and stop playback.
        waitUntil("gestoppt", 40_000) { state.error?.endsWith("– Playback gestoppt") == true }
        assertTrue(state.error!!, state.error!!.startsWith("Wiedergabefehler (ERROR_CODE_"))
        assertFalse(state.isPlaying)
    }
}
