/*
 * Shows one playlist from the backend: the detail is loaded into local state, and the song list,
 * the set of contained video ids and the subset playable offline are derived from it on each
 * composition. Header, action buttons and track rows are all items of one LazyColumn. Each change
 * made on this screen, whether removing a row or adding through AddSongDialog, is sent to the
 * backend first and then followed by a new load(), so the rows come from a fresh fetch rather than
 * a local edit. The overflow menu opens the add dialog, hands the current songs to downloadAll, or
 * opens a delete confirmation that calls onDeleted only after the backend call succeeds.
 */
package app.solrelio.ui.screens

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.solrelio.data.DownloadManager
import app.solrelio.data.PlaylistDetail
import app.solrelio.data.Song
import app.solrelio.data.VideoIdBody
import app.solrelio.data.Api
import app.solrelio.data.safeApi
import app.solrelio.ui.components.DownloadButton
import app.solrelio.ui.components.ErrorBox
import app.solrelio.ui.components.GlowBackground
import app.solrelio.ui.components.LoadingBox
import app.solrelio.ui.components.SongArtwork
import app.solrelio.ui.components.VybeButton
import app.solrelio.ui.components.formatDuration
import app.solrelio.ui.theme.lime
import app.solrelio.ui.theme.muted
import app.solrelio.ui.theme.textWhite
import app.solrelio.ui.theme.webCard
import coil.compose.AsyncImage
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Das lokale Backend, unter dem Namen, den dieser Screen ruft. */
private val api get() = Api.service

/**
 * Playlist-Detail.
 */
@Composable
fun PlaylistScreen(
    playlistId: String,
    playlistName: String,
    onBack: () -> Unit,
    onDeleted: () -> Unit,
    onPlaySong: (songs: List<Song>, index: Int) -> Unit,
) {
    // Coroutines started from this scope are cancelled when PlaylistScreen leaves composition, so
    // a pending load, removal or delete ends with the screen.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Stays null until the first successful load; a failed reload leaves the previous detail in
    // place, so old rows are kept while error is set.
    var detail by remember { mutableStateOf<PlaylistDetail?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    // Only a successful load resets this to null, so an error message stays visible until a later
    // load succeeds.
    var error by remember { mutableStateOf<String?>(null) }
    var showAdd by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }
    var showMenu by remember { mutableStateOf(false) }

    // Shared by the initial effect, track removal and the add dialog; each call launches its own
    // coroutine, so overlapping calls can run side by side and the last one to finish sets the
    // state.
    fun load() {
        scope.launch {
            isLoading = true
            // The request result is handled through onSuccess/onFailure, and a failure only
            // replaces the message, never the previously loaded detail.
            safeApi { api.playlist(playlistId) }
                .onSuccess { detail = it.playlist; error = null }
                .onFailure { error = "Playlist konnte nicht geladen werden." }
            // Reached after either branch, so the loading indicator is cleared on success and on
            // failure alike.
            isLoading = false
        }
    }

    // The Unit key makes this run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    val songs      = detail?.songs ?: emptyList()
    // Passed to AddSongDialog so search hits already in the playlist are shown greyed out and
    // cannot be clicked.
    val existingIds = songs.map { it.youtubeVideoId }.toSet()

    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    // Evaluated during composition from the active network's capabilities; it is false when there
    // is no ConnectivityManager, no active network or no capabilities, and only a recomposition
    // reads it again.
    val isOnline = connectivityManager
        ?.getNetworkCapabilities(connectivityManager.activeNetwork)
        ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

    // Ohne Internet nur heruntergeladene Songs abspielen
    val playableSongs  = if (isOnline) songs else songs.filter { DownloadManager.isDownloaded(it.youtubeVideoId) }
    // Counted whether or not the device is online; for example, 10 songs with 3 downloaded shows
    // "10 Songs · 3 offline", and offline playableSongs then holds just those 3.
    val downloadedCount = songs.count { DownloadManager.isDownloaded(it.youtubeVideoId) }

    GlowBackground(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
            // ── Back / Overflow ──────────────────────────────────────────────
            item {
                Row(
                    Modifier.statusBarsPadding().fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack, "Zurück", tint = textWhite)
                    }
                    Spacer(Modifier.weight(1f))
                    Box {
                        IconButton(onClick = { showMenu = true }) {
                            Icon(Icons.Filled.MoreVert, "Menü", tint = textWhite)
                        }
                        DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                            DropdownMenuItem(
                                text = { Text("Song hinzufügen") },
                                onClick = { showMenu = false; showAdd = true },
                            )
                            // Receives the songs as currently composed, so during the first load,
                            // when detail is still null, an empty list and the passed-in
                            // playlistName are used.
                            DropdownMenuItem(
                                text = { Text("Alle herunterladen") },
                                onClick = {
                                    showMenu = false
                                    downloadAll(playlistId, playlistName, songs, context, detail)
                                },
                            )
                            DropdownMenuItem(
                                text = { Text("Playlist löschen") },
                                onClick = { showMenu = false; showDelete = true },
                            )
                        }
                    }
                }
            }

            // ── Header ───────────────────────────────────────────────────────
            item {
                Column(
                    Modifier.padding(horizontal = 16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The cover is the first song's thumbnail, not detail.cover; an empty playlist
                    // or a missing or empty thumbnail falls back to the note icon.
                    val firstThumb = songs.firstOrNull()?.thumbnail
                    Box(
                        Modifier.size(180.dp).clip(RoundedCornerShape(12.dp)).background(webCard),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (firstThumb.isNullOrEmpty()) {
                            Icon(Icons.Filled.MusicNote, null, Modifier.size(56.dp), tint = muted)
                        } else {
                            AsyncImage(model = firstThumb, contentDescription = null, modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop)
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                    Text(detail?.name ?: playlistName, color = textWhite, style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold), textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 2)
                    Spacer(Modifier.height(4.dp))

                    // Statistik-Zeile
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                        Text("${songs.size} Songs", color = muted, style = MaterialTheme.typography.bodyMedium)
                        // The offline suffix appears only when at least one song is downloaded.
                        if (downloadedCount > 0) {
                            Text(" · $downloadedCount offline", color = lime, style = MaterialTheme.typography.bodyMedium)
                        }
                    }

                    Spacer(Modifier.height(16.dp))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        // Plays playableSongs from index 0, so offline it starts with the first
                        // downloaded song; with nothing playable the tap does nothing.
                        VybeButton("Abspielen", onClick = { if (playableSongs.isNotEmpty()) onPlaySong(playableSongs, 0) }, modifier = Modifier.weight(1f), leadingIcon = { Icon(Icons.Filled.PlayArrow, null, tint = Color.White) })
                        // Shuffles a copy of playableSongs and starts that copy at index 0,
                        // leaving the displayed order unchanged.
                        IconButton(onClick = { val shuffled = playableSongs.shuffled(); if (shuffled.isNotEmpty()) onPlaySong(shuffled, 0) }, modifier = Modifier.size(48.dp).clip(CircleShape).background(webCard)) {
                            Icon(Icons.Filled.Shuffle, "Zufällig", tint = textWhite)
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                }
            }

            when {
                // The order of these checks matters: while any load runs, the loading box replaces
                // the list even if old songs are present, and an error hides the songs of an
                // earlier successful load.
                isLoading -> item { LoadingBox() }
                error != null -> item { ErrorBox(error!!) }
                // When the list is not empty, rows are keyed by youtubeVideoId, so each id may
                // appear only once in the playlist, since LazyColumn rejects duplicate keys.
                songs.isEmpty() -> item {
                    Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                        Text("Diese Playlist ist leer.", color = muted, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                else -> itemsIndexed(songs, key = { _, s -> s.youtubeVideoId }) { idx, song ->
                    PlaylistTrackRow(
                        number = idx + 1,
                        song = song,
                        onPlay = { onPlaySong(songs, idx) },
                        onRemove = {
                            scope.launch {
                                // load() follows whether or not the removal succeeded, and row
                                // taps elsewhere pass the full songs list with the row index, not
                                // playableSongs.
                                safeApi { api.removeSongFromPlaylist(playlistId, VideoIdBody(song.youtubeVideoId)) }
                                load()
                            }
                        },
                    )
                }
            }
        }
    }

    // Additions are reported through onAdded, which reloads the playlist so the new song and the
    // updated existingIds show up.
    if (showAdd) {
        AddSongDialog(
            playlistId = playlistId,
            existing = existingIds,
            onDismiss = { showAdd = false },
            onAdded = { load() },
        )
    }
    if (showDelete) {
        // The dialog closes before the request starts, so a failure is reported only by the Toast
        // and the user must open the menu again to retry.
        AlertDialog(
            onDismissRequest = { showDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    showDelete = false
                    scope.launch {
                        // onDeleted runs only on success, so the caller can leave the screen
                        // knowing the backend accepted the deletion.
                        safeApi { api.deletePlaylist(playlistId) }
                            .onSuccess { onDeleted() }
                            .onFailure { Toast.makeText(context, "Playlist konnte nicht gelöscht werden.", Toast.LENGTH_SHORT).show() }
                    }
                }) { Text("Löschen", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { showDelete = false }) { Text("Abbrechen", color = muted) } },
            title = { Text("Playlist löschen?", color = textWhite, fontWeight = FontWeight.Bold) },
            text = { Text("\"${detail?.name ?: playlistName}\" wird dauerhaft entfernt.", color = muted, style = MaterialTheme.typography.bodyMedium) },
            containerColor = Color.White,
        )
    }
}

/**
 * Speichert die Playlist für die Offline-Ansicht und startet die Downloads aller Songs.
 */
private fun downloadAll(
    playlistId: String,
    playlistName: String,
    songs: List<Song>,
    context: Context,
    detail: PlaylistDetail?,
) {
    // Playlist für die Offline-Ansicht speichern
    DownloadManager.saveOfflinePlaylist(
        playlistId = playlistId,
        name   = detail?.name ?: playlistName,
        cover  = detail?.cover,
        songs  = songs,
    )
    // Downloads starten
    DownloadManager.enqueue(songs)
    // Shown as soon as enqueue returns, independent of whether any download later completes or
    // fails.
    Toast.makeText(context, "Playlist-Download gestartet", Toast.LENGTH_SHORT).show()
}

/**
 * Draws one track with a 1-based position number, artwork, title and artist; tapping the left part
 * calls onPlay, while the download and remove buttons sit outside that clickable area. With onPlay
 * null the row cannot be clicked, and onRemove carries the backend removal from PlaylistScreen.
 */
@Composable
private fun PlaylistTrackRow(
    number: Int,
    song: Song,
    onPlay: (() -> Unit)? = null,
    onRemove: () -> Unit,
    onAddToQueue: (() -> Unit)? = null,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets this clickable part take the width left over after the two 38 dp
        // buttons, so long titles ellipsize instead of pushing the buttons off screen.
        Row(
            Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).clickable(enabled = onPlay != null) { onPlay?.invoke() },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A fixed 26 dp box keeps titles aligned whether the number has one or two digits.
            Box(Modifier.width(26.dp), contentAlignment = Alignment.Center) {
                Text(number.toString(), color = muted, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
            }
            Spacer(Modifier.width(10.dp))
            SongArtwork(song.thumbnail, 48, cornerRadius = 8)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(song.title, color = textWhite, style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Medium), overflow = TextOverflow.Ellipsis, maxLines = 1)
                Spacer(Modifier.height(2.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(song.artist, modifier = Modifier.weight(1f), color = muted, style = MaterialTheme.typography.bodySmall, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    // A zero or negative duration is treated as unknown and no time is shown; for
                    // example, 215 seconds is passed to formatDuration, while 0 leaves only the
                    // artist.
                    if (song.durationSec > 0) {
                        Text(" · ${formatDuration(song.durationSec)}", color = muted.copy(alpha = 0.7f), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        // The download state and action for this song are handled entirely inside DownloadButton.
        DownloadButton(song, Modifier.size(38.dp))
        IconButton(onClick = onRemove, modifier = Modifier.size(38.dp)) {
            Icon(Icons.Filled.Close, "Entfernen", tint = muted)
        }
    }
}

/**
 * Search dialog for adding songs. Every non-blank keystroke launches its own search and cancels
 * the one before, so only the newest query answers.
 */
@Composable
private fun AddSongDialog(playlistId: String, existing: Set<String>, onDismiss: () -> Unit, onAdded: () -> Unit) {
    val scope = rememberCoroutineScope()
    var query    by remember { mutableStateOf("") }
    var results  by remember { mutableStateOf<List<Song>?>(null) }
    var searching by remember { mutableStateOf(false) }
    // Holds the most recent search coroutine so the next keystroke can cancel it.
    var job by remember { mutableStateOf<Job?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Schließen", color = textWhite) } },
        title = {
            OutlinedTextField(
                value = query,
                onValueChange = { q ->
                    query = q
                    job?.cancel()
                    if (q.isBlank()) { results = null; searching = false }
                    else {
                        // Set before launching, so the loading box replaces old results while the
                        // new query runs.
                        searching = true
                        // The query is captured as q, so the coroutine searches for the text at
                        // this keystroke and not for later edits.
                        job = scope.launch {
                            safeApi { api.search(q) }
                                .onSuccess { results = it.songs }
                                .onFailure { results = emptyList() }
                            // Runs after either branch, so a failed search ends with an empty list
                            // and the "Keine Ergebnisse." message rather than a spinner.
                            searching = false
                        }
                    }
                },
                placeholder = { Text("Song suchen", color = muted, style = MaterialTheme.typography.bodySmall) },
                singleLine = true, shape = RoundedCornerShape(10.dp),
            )
        },
        text = {
            val rs = results
            when {
                // Checked first, so results from an earlier query are hidden while a newer one
                // runs.
                searching -> LoadingBox()
                // Null means no search has run or the field was cleared, which shows the hint; an
                // empty list comes from a search with no hits or a failed search.
                rs.isNullOrEmpty() -> Text(
                    if (query.isBlank()) "Suche nach einem Song, um ihn hinzuzufügen." else "Keine Ergebnisse.",
                    color = muted, style = MaterialTheme.typography.bodySmall,
                )
                else -> LazyColumn(Modifier.height(320.dp)) {
                    items(rs, key = { it.youtubeVideoId }) { song ->
                        val already = song.youtubeVideoId in existing
                        // Songs already in the playlist are listed but disabled, judged by the
                        // existing set captured when the dialog was composed.
                        Row(
                            Modifier.fillMaxWidth()
                                .clickable(enabled = !already) {
                                    scope.launch {
                                        // The request sends the whole Song object from the search
                                        // result, and only a successful response triggers onAdded
                                        // and the reload in PlaylistScreen.
                                        safeApi { api.addSongToPlaylist(playlistId, song) }
                                            .onSuccess { onAdded() }
                                        // Runs after the request whether it succeeded or failed,
                                        // so the dialog closes after any click and a failure
                                        // leaves the playlist unchanged without a message.
                                        onDismiss()
                                    }
                                }
                                .padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            SongArtwork(song.thumbnail, 40, cornerRadius = 5)
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(song.title, color = if (already) muted else textWhite, style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Medium), overflow = TextOverflow.Ellipsis, maxLines = 1)
                                Text(if (already) "Bereits in der Playlist" else song.artist, color = muted, style = MaterialTheme.typography.labelSmall, overflow = TextOverflow.Ellipsis, maxLines = 1)
                            }
                        }
                    }
                }
            }
        },
        containerColor = Color.White,
    )
}
