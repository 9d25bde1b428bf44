/*
 * Library list that puts two fixed entries (liked songs and downloads) ahead of the user's
 * playlists and routes each row to a callback by its LibraryItemType. Liked songs and playlists
 * come from the view model, which refreshes them once when the screen enters composition. The
 * download count is read live from DownloadManager's state flow. A local toggle reveals an inline
 * form that creates a playlist through the view model.
 */
package app.solrelio.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DownloadForOffline
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.solrelio.data.DownloadManager
import app.solrelio.ui.AppViewModel
import app.solrelio.ui.components.GlowBackground
import app.solrelio.ui.components.SongArtwork
import app.solrelio.ui.theme.lime
import app.solrelio.ui.theme.muted
import app.solrelio.ui.theme.pink
import app.solrelio.ui.theme.textWhite

@Composable
fun LibraryScreen(
    vm: AppViewModel,
    onOpenPlaylist: (String, String) -> Unit,
    onOpenLiked: () -> Unit,
    onOpenDownloads: () -> Unit,
    onImport: () -> Unit,
) {
    val liked by vm.likedSongs.collectAsState()
    val playlists by vm.playlists.collectAsState()
    val downloads by DownloadManager.state.collectAsState()
    // Controls the inline create form. remember resets it to closed whenever the screen leaves
    // composition.
    var showCreate by remember { mutableStateOf(false) }
    // Keyed on Unit, so the library refresh runs once per entry into composition and not on each
    // recomposition.
    LaunchedEffect(Unit) { vm.refreshLibrary() }

    // The list is rebuilt on every recomposition, so counts follow the current liked, download and
    // playlist state. The two fixed entries always come first.
    val items = listOf(
        LibraryItem("liked", "Lieblingssongs", "${liked.size} Songs", null, LibraryItemType.LIKED, isPinned = true),
        LibraryItem("downloads", "Downloads", "${downloads.songs.size} Songs offline", null, LibraryItemType.DOWNLOADS, isPinned = true),
    ) + playlists.map { LibraryItem(it.id, it.name, "Playlist · ${it.songCount} Songs", it.cover, LibraryItemType.PLAYLIST) }

    GlowBackground(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
            item {
                Row(Modifier.statusBarsPadding().fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 12.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Bibliothek", color = textWhite, style = MaterialTheme.typography.headlineLarge.copy(fontWeight = FontWeight.Bold), modifier = Modifier.weight(1f))
                    IconButton(onClick = onImport) { Icon(Icons.Filled.Link, "Importieren", tint = textWhite) }
                    IconButton(onClick = { showCreate = !showCreate }) { Icon(Icons.Filled.Add, "Playlist erstellen", tint = textWhite) }
                }
            }
            // The name state is remembered inside this item, so hiding the form drops it and
            // reopening the form starts with an empty field.
            if (showCreate) item {
                var name by remember { mutableStateOf("") }
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(value = name, onValueChange = { name = it }, placeholder = { Text("Name der Playlist") },
                        singleLine = true, modifier = Modifier.weight(1f))
                    // Disabled for blank input. The name is passed exactly as typed, not trimmed,
                    // and the form closes right after the call.
                    TextButton(onClick = { vm.createPlaylist(name); showCreate = false }, enabled = name.isNotBlank()) { Text("Erstellen", color = lime) }
                    TextButton(onClick = { showCreate = false }) { Text("Abbrechen", color = muted) }
                }
            }
            // Prefixing the type name keeps keys unique even if a playlist id equals "liked" or
            // "downloads", e.g. PLAYLISTliked versus LIKEDliked.
            items(items, key = { it.type.name + it.id }) { item ->
                Row(
                    Modifier.fillMaxWidth().clickable {
                        // The row's type alone picks the callback. Only playlist rows pass their
                        // id and title on.
                        when (item.type) {
                            LibraryItemType.LIKED -> onOpenLiked()
                            LibraryItemType.DOWNLOADS -> onOpenDownloads()
                            LibraryItemType.PLAYLIST -> onOpenPlaylist(item.id, item.title)
                        }
                    }.padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Fixed entries get a coloured 56 dp badge (pink for liked, lime for
                    // downloads), while playlists show their cover at the same size.
                    when (item.type) {
                        LibraryItemType.LIKED -> Badge(pink) { Icon(Icons.Filled.Favorite, null, tint = Color.White) }
                        LibraryItemType.DOWNLOADS -> Badge(lime) { Icon(Icons.Filled.DownloadForOffline, null, tint = Color.White) }
                        LibraryItemType.PLAYLIST -> SongArtwork(item.coverUrl, 56, cornerRadius = 6)
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(item.title, color = textWhite, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(item.subtitle, color = muted, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }

}

/**
 * Draws a rounded 56 dp square filled with the colour and centres the icon in it, matching the
 * artwork size in playlist rows.
 */
@Composable
private fun Badge(color: Color, icon: @Composable () -> Unit) {
    Box(Modifier.size(56.dp).clip(RoundedCornerShape(6.dp)).background(color), contentAlignment = Alignment.Center) { icon() }
}
