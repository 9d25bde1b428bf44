/*
 * Drives MainActivity end to end under Robolectric on a 411 × 891 dp screen, finding nodes by text
 * or content description and clicking them as a user would. Before the activity launches,
 * TestHost.Reset starts the local server, a network with internet and empty singletons, so every
 * test begins with no favourites, playlists or downloads. Async results are awaited with
 * TestHost.waitUntil, which steps the main looper in 20 ms slices until the condition holds or 15
 * s pass. Some tests seed data directly through LocalService or UpdateController and then check
 * what the screen shows.
 */
package app.solrelio

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import app.solrelio.data.CreatePlaylistBody
import app.solrelio.data.DownloadManager
import app.solrelio.data.LocalService
import app.solrelio.data.Song
import app.solrelio.player.PlayerManager
import app.solrelio.TestHost.waitUntil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import vybe.util.UpdateController

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    private val compose = createAndroidComposeRule(MainActivity::class.java, Dispatchers.Main)
    /**
     * The outer rule runs first, so the reset finishes before the compose rule launches the
     * activity; with the order reversed, the activity would start on the previous test's
     * singletons.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(TestHost.Reset()).around(compose)

    /**
     * Tabs are found by content description, and the lookup needs exactly one matching node.
     */
    private fun tab(label: String) = compose.onNodeWithContentDescription(label).performClick()
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * The wait succeeds as soon as any node's text equals the string exactly; no substring match
     * is used.
     */
    private fun waitFor(text: String) = waitUntil(text) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * onNode needs exactly one node with a set-text action, so the search tab must show a single
     * text field.
     */
    private fun search(q: String) {
        tab("Suchen")
        compose.onNode(hasSetTextAction()).performTextInput(q)
    }

    @Test fun `the tabs switch between start, search, favourites and library`() {
        // The greeting is computed from the same function at test time, so the expected text
        // follows the device's hour.
        waitFor(app.solrelio.ui.screens.greeting())
        tab("Suchen"); waitFor("Songs, Künstler suchen…"); waitFor("Klassik")
        tab("Favoriten"); waitFor("Noch keine Favoriten")
        tab("Bibliothek"); waitFor("Lieblingssongs")
        tab("Start"); waitFor("Noch ganz leer hier — tippe auf eine Stimmung, um Musik zu entdecken.")
    }

    @Test fun `a mood on start opens the search with its results`() {
        click("Chill")
        waitFor("Chill Welle")
        compose.onNodeWithText("Lofi Karl · 2:30").assertExists()
    }

    @Test fun `a search that finds nothing says so`() {
        search("gibtsnichtxyz")
        waitFor("Nichts gefunden für „gibtsnichtxyz“ – prüfe dein Internet oder versuche einen anderen Begriff.")
    }

    @Test fun `clearing the box while a search waits drops that search and shows the genres`() {
        search("Chill")
        // The clear icon is the one control beside the box without a description.
        compose.onNode(hasClickAction() and !hasSetTextAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)).performClick()
        // Waits 1.5 s of real time while the looper runs, giving a dropped search time to answer.
        // Then the genre list must still show and no text containing "Ergebnisse" may exist.
        val end = System.currentTimeMillis() + 1_500
        waitUntil("Suche vorbei") { System.currentTimeMillis() > end }
        compose.onNodeWithText("Klassik").assertExists()
        assertTrue(compose.onAllNodes(hasText("Ergebnisse", substring = true)).fetchSemanticsNodes().isEmpty())
    }

    @Test fun `a playlist created in the library appears and opens`() {
        tab("Bibliothek")
        compose.onNodeWithContentDescription("Playlist erstellen").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Roadtrip")
        click("Erstellen")
        // A new playlist's subtitle shows its count, so "0 Songs" confirms the created playlist is
        // empty.
        waitFor("Playlist · 0 Songs")
        click("Roadtrip")
        waitFor("Diese Playlist ist leer.")
    }

    @Test fun `a liked song appears in favourites`() {
        tab("Favoriten"); waitFor("Noch keine Favoriten")
        search("Sonnenaufgang"); waitFor("Lena Berg · 3:35")
        // Every row has a heart with the same description, so onFirst picks the first result's
        // heart.
        compose.onAllNodesWithContentDescription("Zu Favoriten").onFirst().performClick()
        // The heart's description flips to "Aus Favoriten entfernen" once the like lands, and the
        // test waits for that before switching tabs.
        waitUntil("Herz gefüllt") { compose.onAllNodesWithContentDescription("Aus Favoriten entfernen").fetchSemanticsNodes().isNotEmpty() }
        tab("Favoriten"); waitFor("1 Songs")
        compose.onNodeWithText("Sonnenaufgang").assertExists()
    }

    @Test fun `a downloaded song is listed in downloads`() {
        search("Chill Welle"); waitFor("Lofi Karl · 2:30")
        compose.onAllNodesWithContentDescription("Herunterladen").onFirst().performClick()
        // The download wait allows 20 s instead of the default 15 s, and checks DownloadManager by
        // video id rather than the screen.
        waitUntil("geladen", 20_000) { DownloadManager.isDownloaded("song0000003") }
        tab("Bibliothek"); waitFor("1 Songs offline")
        click("Downloads")
        // A row in the downloads list shows artist, size in MB and codec instead of the duration.
        waitFor("Lofi Karl · 0.1 MB · MP3")
        compose.onNodeWithText("Chill Welle").assertExists()
    }

    @Test fun `the full player opens from the mini player and closes`() {
        search("Nachtfahrt"); waitFor("Die Kometen · 3:07")
        // The search field also holds "Nachtfahrt" as its text, so excluding nodes with a set-text
        // action leaves the result row.
        compose.onNode(hasText("Nachtfahrt") and !hasSetTextAction()).performClick()
        waitUntil("spielt") { PlayerManager.state.value.current != null }
        tab("Bibliothek"); waitFor("Lieblingssongs")
        // click needs exactly one node with this text; on the library tab it is the mini player's
        // title, which opens the full player with "Läuft gerade".
        click("Nachtfahrt")
        waitFor("Läuft gerade")
        compose.onNodeWithContentDescription("Schließen").performClick()
        waitUntil("zu") { compose.onAllNodes(hasText("Läuft gerade")).fetchSemanticsNodes().isEmpty() }
    }

    private fun song(id: String, title: String) = Song(youtubeVideoId = id, title = title, artist = "Band", thumbnail = "")

    @Test fun `start plays a recently played song`() {
        // recordPlay is called directly, so the start screen shows the "Zuletzt gespielt" section
        // without playing anything first.
        runBlocking { LocalService.recordPlay(song("song0000002", "Nachtfahrt")) }
        waitFor("Zuletzt gespielt")
        // The title can appear more than once on the start screen, so onFirst picks one of them.
        compose.onAllNodes(hasText("Nachtfahrt")).onFirst().performClick()
        waitUntil("spielt") { PlayerManager.state.value.current?.youtubeVideoId == "song0000002" }
    }

    @Test fun `a link is imported into a new playlist that opens, a bad link shows the error`() {
        tab("Bibliothek")
        compose.onNodeWithContentDescription("Importieren").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("kein Link")
        click("Playlist analysieren")
        waitFor("Import fehlgeschlagen — prüfe die URL oder versuche es später erneut.")
        // performTextReplacement overwrites the bad text; performTextInput would append to it.
        compose.onNode(hasSetTextAction()).performTextReplacement("https://www.youtube.com/playlist?list=PLvybe0000000001")
        click("Playlist analysieren")
        waitFor("5 / 5 Songs")
        // The import button sits below the visible area, so the test scrolls the single scrollable
        // node until it is laid out.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("5 Songs importieren"))
        click("5 Songs importieren")
        waitFor("Playlist erstellt!")
        click("Zur Playlist")
        waitFor("Sommer Hits"); waitFor("5 Songs")
    }

    @Test fun `a playlist plays, loses a song, downloads all and is deleted`() {
        val pl = runBlocking {
            // The playlist is created through LocalService before any navigation; !! makes the
            // test fail right away if the response carries no playlist.
            LocalService.createPlaylist(CreatePlaylistBody("Mix", null, listOf(song("song0000001", "Sonnenaufgang"), song("song0000003", "Chill Welle")))).playlist!!
        }
        tab("Bibliothek"); waitFor("Playlist · 2 Songs")
        click("Mix")
        waitFor("2 Songs")
        click("Abspielen")
        waitUntil("spielt") { PlayerManager.state.value.current?.youtubeVideoId == "song0000001" }
        // Removing the first row leaves only song0000003, so "Alle herunterladen" has just that
        // song to fetch.
        compose.onAllNodesWithContentDescription("Entfernen").onFirst().performClick()
        waitFor("1 Songs")
        compose.onNodeWithContentDescription("Menü").performClick()
        click("Alle herunterladen")
        waitUntil("geladen", 20_000) { DownloadManager.isDownloaded("song0000003") }
        // The offline copy keeps the playlist's id and name, so the saved offline playlist is
        // looked up by pl.id.
        assertEquals("Mix", DownloadManager.offlinePlaylist(pl.id)!!.name)
        compose.onNodeWithContentDescription("Menü").performClick()
        click("Playlist löschen")
        val layout = mutableListOf<TextLayoutResult>()
        // The semantics action reads the text layout actually used for the unmerged "Löschen" text
        // node, so the assertion checks the colour drawn, not a theme value.
        compose.onNodeWithText("Löschen", useUnmergedTree = true).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layout) }
        assertNotEquals("Löschen unsichtbar auf dem weißen Dialog", Color.White, layout.single().layoutInput.style.color)
        click("Löschen")
        waitFor("Lieblingssongs")
        // The deletion is confirmed in LocalService, not only on screen: no playlists may remain.
        assertEquals(0, runBlocking { LocalService.playlists() }.playlists.size)
    }

    @Test fun `the update dialog shows what UpdateController holds and its buttons call it`() {
        var started: UpdateController.UpdateInfo? = null
        // startDownload is replaced by a recorder, so the button's call can be checked without
        // downloading anything.
        UpdateController.startDownload = { started = it }
        val info = UpdateController.UpdateInfo("2.0.0", "70", "http://127.0.0.1/app.apk", "Schneller Start", false)
        UpdateController.update.value = info
        waitFor("Version 2.0.0 · Build 70"); waitFor("Schneller Start")
        click("Jetzt aktualisieren")
        compose.waitForIdle()
        // The button must pass the exact UpdateInfo to startDownload and then clear
        // UpdateController.update, which closes the dialog.
        assertEquals(info, started)
        assertNull(UpdateController.update.value)

        // An error is a title-to-message pair, and "OK" must set it back to null.
        UpdateController.error.value = "Update fehlgeschlagen" to "Datei beschädigt"
        waitFor("Datei beschädigt")
        click("OK")
        compose.waitForIdle()
        assertNull(UpdateController.error.value)
    }
}
