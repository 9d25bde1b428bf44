/*
 * Shows the offline library from DownloadManager's state. On each recomposition it derives four
 * things: the converted song list, the running download statuses, the failed download statuses and
 * the offline playlists. They are laid out in one lazy column in a fixed order: a header with
 * count and total size, running downloads with progress bars, failure lines, offline playlists,
 * and finally the downloaded songs. Playback goes out through onPlay as a song list plus a start
 * index. Deletion calls DownloadManager directly, and the updated state flows back in and
 * recomposes the screen.
 */
package app.solrelio.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.solrelio.data.DownloadManager
import app.solrelio.data.Song
import app.solrelio.ui.components.ErrorBox
import app.solrelio.ui.components.GlowBackground
import app.solrelio.ui.components.SongArtwork
import app.solrelio.ui.theme.ErrorRed
import app.solrelio.ui.theme.lime
import app.solrelio.ui.theme.muted
import app.solrelio.ui.theme.textWhite

@Composable
fun DownloadsScreen(onBack: () -> Unit, onPlay: (List<Song>, Int) -> Unit) {
    // collectAsState recomposes this function on every emission of DownloadManager.state, and that
    // recomposition is also what re-reads the offline playlists below.
    val state by DownloadManager.state.collectAsState()
    // Offline-Playlisten liegen nicht im State; gelesen wird bei jeder Änderung der Downloads.
    val offline = DownloadManager.offlinePlaylistsList()
    // songs keeps the order of state.songs, so the index i that itemsIndexed hands out over
    // state.songs points at the same song in songs when passed to onPlay.
    val songs = state.songs.map { it.toSong() }
    // Keeps each download id together with its status. Only Progress and Pending count as running,
    // so Failed entries and any other status stay out of the progress section.
    val running = state.statuses.filterValues { it is DownloadManager.Status.Progress || it is DownloadManager.Status.Pending }
    // Only the status values are kept, without their ids, so each failure line depends on the
    // songTitle and reason carried in the Failed status itself.
    val failed = state.statuses.values.filterIsInstance<DownloadManager.Status.Failed>()

    GlowBackground(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
            item {
                Row(Modifier.statusBarsPadding().fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onBack, content = backIcon)
                    Column(Modifier.weight(1f)) {
                        Text("Downloads", color = textWhite, style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold))
                        // Bytes are divided by 1,048,576 (2^20) and shown with one decimal, e.g.
                        // 5,242,880 bytes becomes 5.0 MB. format uses the default locale, so the
                        // decimal separator may be a comma.
                        Text("${state.songs.size} Songs · ${"%.1f".format(state.totalBytes / 1_048_576.0)} MB", color = muted, style = MaterialTheme.typography.bodySmall)
                    }
                    // The delete-all button appears only when there is something to delete, either
                    // downloaded songs or offline playlists.
                    if (state.songs.isNotEmpty() || offline.isNotEmpty()) IconButton(onClick = { DownloadManager.deleteAll() }, content = deleteAllIcon)
                }
            }
            if (running.isNotEmpty()) {
                // The count in the heading comes from state.downloadingCount, not from
                // running.size, so the number shown can differ from the number of rows below.
                item { Text("Wird geladen (${state.downloadingCount})", color = textWhite, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(16.dp)) }
                // The "run" prefix keeps these keys apart from the "pl" playlist keys and the
                // plain videoId song keys that share this lazy column.
                items(running.entries.toList(), key = { "run" + it.key }) { (id, st) ->
                    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
                        Text(id, color = muted, style = MaterialTheme.typography.bodySmall)
                        // A Pending status casts to null here, so it gets the indeterminate bar,
                        // the same as a Progress marked indeterminate. Only a determinate Progress
                        // draws its fraction.
                        val p = st as? DownloadManager.Status.Progress
                        if (p != null && !p.indeterminate) LinearProgressIndicator(progress = { p.fraction }, color = lime, modifier = Modifier.fillMaxWidth())
                        else LinearProgressIndicator(color = lime, modifier = Modifier.fillMaxWidth())
                    }
                }
            }
            // Failure rows have no key, so Compose tracks them by position in the list.
            items(failed) { f ->
                Text("„${f.songTitle}“ fehlgeschlagen: ${f.reason}", color = ErrorRed, style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
            }
            if (offline.isNotEmpty()) {
                item { Text("Offline-Playlists", color = textWhite, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(16.dp)) }
                // A tap on an empty playlist does nothing, so onPlay is never called with an empty
                // list from here.
                items(offline, key = { "pl" + it.playlistId }) { pl ->
                    Row(Modifier.fillMaxWidth().clickable { if (pl.songs.isNotEmpty()) onPlay(pl.songs, 0) }.padding(horizontal = 16.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // The explicit cover wins; otherwise the first song's thumbnail is used,
                        // and it is null when the playlist has no songs.
                        SongArtwork(pl.cover ?: pl.songs.firstOrNull()?.thumbnail, 48, cornerRadius = 6)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(pl.name, color = textWhite, style = MaterialTheme.typography.titleSmall)
                            Text("${pl.songs.size} Songs", color = muted, style = MaterialTheme.typography.bodySmall)
                        }
                        playBadge()
                    }
                }
            }
            // The empty hint shows only when there are neither finished songs nor running
            // downloads. While something is still loading, only the progress section shows, and
            // the Songs heading waits until at least one song exists.
            if (songs.isEmpty() && running.isEmpty()) {
                item { ErrorBox("Noch keine Downloads – tippe bei einem Song auf das Download-Symbol.") }
            } else if (songs.isNotEmpty()) {
                item { Text("Songs", color = textWhite, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(16.dp)) }
            }
            // Lazy keys must be unique, so each videoId is expected to appear only once in
            // state.songs.
            itemsIndexed(state.songs, key = { _, s -> s.videoId }) { i, d ->
                Row(Modifier.fillMaxWidth().clickable { onPlay(songs, i) }.padding(start = 16.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    SongArtwork(d.thumbnail, 48, cornerRadius = 6)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(d.title, color = textWhite, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The codec suffix is added only when the codec string is non-empty, so
                        // the line then reads artist · size · codec.
                        val codec = if (d.codec.isNotEmpty()) " · ${d.codec}" else ""
                        Text("${d.artist} · ${"%.1f".format(d.sizeBytes / 1_048_576.0)} MB$codec", color = muted, style = MaterialTheme.typography.bodySmall, maxLines = 1)
                    }
                    // Deletes by videoId. The row disappears only once DownloadManager publishes a
                    // state without that song.
                    IconButton(onClick = { DownloadManager.delete(d.videoId) }, modifier = Modifier.size(40.dp), content = deleteDownloadIcon)
                }
            }
        }
    }
}
