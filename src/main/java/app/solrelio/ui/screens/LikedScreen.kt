/*
 * Shows the liked songs as a scrolling list with a header, a play-all button and a shuffle button,
 * and refreshes the library from the view model when the screen enters composition. It collects
 * four flows: the liked songs, the liked ids and the loading flag from AppViewModel, and the
 * player state from PlayerManager. A change in any of them recomposes the list. Playback goes out
 * through onPlay as a list plus a start index, so the caller builds the queue. Likes and playlist
 * additions go back to the view model.
 */
package app.solrelio.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.solrelio.data.Song
import app.solrelio.player.PlayerManager
import app.solrelio.ui.AppViewModel
import app.solrelio.ui.components.GlowBackground
import app.solrelio.ui.components.VybeButton
import app.solrelio.ui.theme.muted
import app.solrelio.ui.theme.textWhite
import app.solrelio.ui.theme.webCard

@Composable
fun LikedScreen(vm: AppViewModel, onPlay: (List<Song>, Int) -> Unit) {
    val liked by vm.likedSongs.collectAsState()
    // The hearts are checked against this id set, not against the liked list, so a row's heart
    // follows likedIds on its own.
    val likedIds by vm.likedIds.collectAsState()
    val loading by vm.loading.collectAsState()
    // The player state marks the row whose video id equals the current song's id, and passes the
    // shared isPlaying flag to that row.
    val player by PlayerManager.state.collectAsState()
    val singletons = ComposableSingletonsLikedScreen
    // With Unit as its key, the effect runs once each time the screen enters composition, not on
    // recomposition, so coming back to this tab refreshes again.
    LaunchedEffect(Unit) { vm.refreshLibrary() }

    GlowBackground(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
            item {
                Text("Favoriten", color = textWhite, style = MaterialTheme.typography.headlineLarge.copy(fontWeight = FontWeight.Bold),
                    modifier = Modifier.statusBarsPadding().padding(start = 16.dp, end = 16.dp, top = 12.dp))
                // The count has no singular form, so one song reads "1 Songs", and the tests wait
                // for exactly that text.
                Text("${liked.size} Songs", color = muted, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(horizontal = 16.dp))
                if (liked.isNotEmpty()) {
                    Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        VybeButton("Alle abspielen", onClick = { onPlay(liked, 0) }, modifier = Modifier.weight(1f), leadingIcon = singletons.playArrowIcon)
                        // shuffled() returns a new random order and playback starts at index 0 of
                        // that copy; the liked list itself keeps its order.
                        IconButton(onClick = { onPlay(liked.shuffled(), 0) }, modifier = Modifier.size(48.dp).clip(CircleShape).background(webCard),
                            content = singletons.shuffleIcon)
                    }
                }
            }
            when {
                // The order of the branches matters: while loading is true the spinner item
                // replaces the rows even when liked already holds songs, and the empty state shows
                // only once loading is false. The rows are keyed by youtubeVideoId, and LazyColumn
                // needs unique keys, so each video id may appear once.
                loading -> item(content = singletons.loadingItem)
                liked.isEmpty() -> item(content = singletons.emptyStateItem)
                else -> itemsIndexed(liked, key = { _, s -> s.youtubeVideoId }) { i, song ->
                    SongRow(song = song, isCurrent = player.current?.youtubeVideoId == song.youtubeVideoId,
                        isPlaying = player.isPlaying, isLiked = song.youtubeVideoId in likedIds,
                        onPlay = { onPlay(liked, i) }, onToggleLike = { vm.toggleLike(song) },
                        onAddToPlaylist = { vm.addSongToPlaylist(it, song) })
                }
            }
        }
    }
}
