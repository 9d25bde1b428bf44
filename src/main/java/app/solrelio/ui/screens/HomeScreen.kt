/*
 * Builds the home feed from the view model's liked songs, recently played songs and playlists, and
 * refreshes the recent list once when the screen enters composition. The private helpers
 * quickItems and mixes turn those lists into the quick-access grid and the mix cards. The
 * composable stacks mood chips, the grid, recent songs, mixes and playlists, and shows each
 * section only when its data exists. Every tap goes back through the callbacks (search, play, open
 * playlist, open liked, open library), so navigation and playback are handled by the caller.
 */
package app.solrelio.ui.screens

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Celebration
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.SelfImprovement
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.solrelio.data.PlaylistSummary
import app.solrelio.data.Song
import app.solrelio.ui.AppViewModel
import app.solrelio.ui.components.GlowBackground
import app.solrelio.ui.components.SongArtwork
import app.solrelio.ui.theme.lime
import app.solrelio.ui.theme.muted
import app.solrelio.ui.theme.pink
import app.solrelio.ui.theme.textWhite
import app.solrelio.ui.theme.webCard

/** Stimmungen; der Name geht unverändert als Suchbegriff an die Suche. */
private val MOODS = listOf(
    Mood("Chill", Icons.Filled.SelfImprovement),
    Mood("Workout", Icons.Filled.FitnessCenter),
    Mood("Party", Icons.Filled.Celebration),
    Mood("Fokus", Icons.Filled.Psychology),
    Mood("Gute Laune", Icons.Filled.WbSunny),
    Mood("Schlafen", Icons.Filled.Bedtime),
)

/** Schnellzugriffe: Lieblingssongs, die ersten Playlists, dann zuletzt gespielte Songs; höchstens sechs. */
private fun quickItems(liked: List<Song>, recent: List<Song>, playlists: List<PlaylistSummary>): List<QuickItem> = buildList {
    // The liked tile uses the fixed id "liked", which the grid checks later to draw a heart badge
    // instead of artwork. Its image is the first liked song's thumbnail.
    if (liked.isNotEmpty()) add(QuickItem("liked", "Lieblingssongs", liked.first().thumbnail))
    // Takes at most three playlists, so together with the liked tile there are at most four
    // entries before recent songs are added.
    playlists.take(3).forEach { add(QuickItem(it.id, it.name, it.cover, playlist = it)) }
    // Recent songs fill the free slots until the list holds six; e.g. the liked tile plus three
    // playlists makes four, so only the first two recent songs are added.
    recent.forEach { if (size < 6) add(QuickItem(it.youtubeVideoId, it.title, it.thumbnail, song = it)) }
}.take(6)

/** Mixe aus Favoriten und Verlauf: alle Favoriten gemischt und je Künstler mit mindestens zwei Songs. */
private fun mixes(liked: List<Song>, recent: List<Song>): List<Mix> = buildList {
    // The favourites mix needs at least two liked songs, and it is shuffled again on every call,
    // so its order can change between recompositions. Next, liked and recent are merged and
    // deduplicated by video id, keeping the first occurrence with liked first, then grouped by
    // artist. The first four artists with two or more songs each get a mix, so there are at most
    // five mixes; e.g. liked [A by X] and recent [B by X] give one "X Mix" with 2 songs.
    if (liked.size >= 2) add(Mix("Favoriten-Mix", "${liked.size} Songs, die du magst", liked.shuffled()))
    (liked + recent).distinctBy { it.youtubeVideoId }.groupBy { it.artist }
        .filter { it.value.size >= 2 }.entries.take(4)
        .forEach { (artist, songs) -> add(Mix("$artist Mix", "${songs.size} Songs", songs)) }
}

/**
 * Home screen entry point. Each list is collected as state, so a change in any of them rebuilds
 * the lazy content.
 */
@Composable
fun HomeScreen(
    vm: AppViewModel,
    onOpenPlaylist: (String, String) -> Unit,
    onOpenLiked: () -> Unit,
    onOpenLibrary: () -> Unit,
    onPlay: (List<Song>, Int) -> Unit,
    onSearch: (String) -> Unit,
) {
    val liked by vm.likedSongs.collectAsState()
    val recent by vm.recent.collectAsState()
    val playlists by vm.playlists.collectAsState()
    // Keyed on Unit, so the refresh runs once when the screen enters composition and not on later
    // recompositions.
    LaunchedEffect(Unit) { vm.refreshRecent() }

    GlowBackground(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
            item(content = ComposableSingletonsHomeScreen.greetingHeader)
            item {
                LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Each chip's gradient is picked from its label, and a tap passes the label
                    // unchanged to onSearch.
                    items(MOODS) { mood ->
                        val grad = gradientFor(mood.label)
                        Row(
                            Modifier.clip(RoundedCornerShape(20.dp)).background(Brush.linearGradient(listOf(grad.first, grad.second)))
                                .clickable { onSearch(mood.label) }.padding(horizontal = 14.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(mood.icon, null, tint = textWhite, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(6.dp))
                            Text(mood.label, color = textWhite, style = MaterialTheme.typography.labelLarge)
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
            }
            // With no liked songs, no recent songs and no playlists, only the empty-state item is
            // added, and the return stops the builder from adding any further section.
            if (liked.isEmpty() && recent.isEmpty() && playlists.isEmpty()) {
                item(content = ComposableSingletonsHomeScreen.emptyStateContent)
                return@LazyColumn
            }
            val quick = quickItems(liked, recent, playlists)
            // chunked(2) gives rows of two tiles; with an odd count, the last row holds a single
            // tile.
            items(quick.chunked(2)) { pair ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    pair.forEach { q ->
                        Row(
                            Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).background(webCard).clickable {
                                // The order of checks decides the action: a song tile plays just
                                // that song, a playlist tile opens the playlist, and anything else
                                // (the liked tile) opens liked songs.
                                when {
                                    q.song != null -> onPlay(listOf(q.song), 0)
                                    q.playlist != null -> onOpenPlaylist(q.playlist.id, q.playlist.name)
                                    else -> onOpenLiked()
                                }
                            },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The fixed "liked" id set in quickItems selects the pink heart badge.
                            // Every other tile shows its image with square corners.
                            if (q.id == "liked") {
                                Box(Modifier.size(48.dp).background(pink), contentAlignment = Alignment.Center) {
                                    Icon(Icons.Filled.Favorite, null, tint = textWhite, modifier = Modifier.size(20.dp))
                                }
                            } else SongArtwork(q.imageUrl, 48, cornerRadius = 0)
                            Spacer(Modifier.width(8.dp))
                            Text(q.title, color = textWhite, style = MaterialTheme.typography.labelLarge, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(end = 8.dp))
                        }
                    }
                    // The filler takes the second half of the row, so a lone tile keeps half the
                    // width instead of stretching across.
                    if (pair.size == 1) Spacer(Modifier.weight(1f))
                }
            }
            if (recent.isNotEmpty()) {
                item { SectionTitle("Zuletzt gespielt", null) }
                item {
                    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // A tap plays the whole recent list starting at the tapped song, not just
                        // that song.
                        itemsIndexed(recent, key = { _, s -> s.youtubeVideoId }) { i, song ->
                            Column(Modifier.width(130.dp).clickable { onPlay(recent, i) }) {
                                SongArtwork(song.thumbnail, 130, cornerRadius = 8)
                                Spacer(Modifier.height(6.dp))
                                Text(song.title, color = textWhite, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text(song.artist, color = muted, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                }
            }
            // Recomputed every time this lazy content is built, which is also when the favourites
            // mix is reshuffled.
            val mixList = mixes(liked, recent)
            if (mixList.isNotEmpty()) {
                item { SectionTitle("Deine Mixe", null) }
                item {
                    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Mix cards have no key, so they are tracked by position, and the gradient
                        // is picked from the mix name.
                        items(mixList) { mix ->
                            val grad = gradientFor(mix.name)
                            Column(Modifier.width(150.dp).clip(RoundedCornerShape(10.dp))
                                .background(Brush.linearGradient(listOf(grad.first, grad.second))).clickable { onPlay(mix.songs, 0) }.padding(12.dp)) {
                                Text(mix.name, color = textWhite, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold), maxLines = 2, overflow = TextOverflow.Ellipsis)
                                Spacer(Modifier.height(24.dp))
                                Text(mix.subtitle, color = textWhite, style = MaterialTheme.typography.bodySmall, maxLines = 1)
                            }
                        }
                    }
                }
            }
            if (playlists.isNotEmpty()) {
                // Only the playlists section passes a callback, so only it shows the "Alle
                // anzeigen" link to the library.
                item { SectionTitle("Deine Playlists", onOpenLibrary) }
                items(playlists, key = { it.id }) { pl ->
                    Row(Modifier.fillMaxWidth().clickable { onOpenPlaylist(pl.id, pl.name) }.padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        SongArtwork(pl.cover, 48, cornerRadius = 6)
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text(pl.name, color = textWhite, style = MaterialTheme.typography.titleSmall)
                            Text("${pl.songCount} Songs", color = muted, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Section heading in the headline style. The "Alle anzeigen" link is shown and clickable only when
 * onMore is not null.
 */
@Composable
private fun SectionTitle(title: String, onMore: (() -> Unit)?) {
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 20.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = textWhite, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
        onMore?.let { Text("Alle anzeigen", color = lime, style = MaterialTheme.typography.labelLarge, modifier = Modifier.clickable(onClick = it)) }
    }
}
