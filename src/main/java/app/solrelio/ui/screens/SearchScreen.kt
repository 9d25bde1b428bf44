/*
 * Runs the search tab: a typed query, a genre tile tap or a query handed over by the view model
 * all end in doSearch, which cancels the previous job, waits 320 ms, calls searchRequest through
 * safeApi and stores either the songs or an error message. The remembered values query, results,
 * searching, error and job are shared by the effects, the callbacks and the rendering. The body
 * shows exactly one of four states, checked in order: loading, error, genre grid when results is
 * null, and the result list. Result rows also read the current song and playing flag from
 * PlayerManager and the liked ids from the view model.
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Equalizer
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material.icons.filled.Piano
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SelfImprovement
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.solrelio.data.Song
import app.solrelio.data.safeApi
import app.solrelio.player.PlayerManager
import app.solrelio.ui.AppViewModel
import app.solrelio.ui.components.ErrorBox
import app.solrelio.ui.components.GlowBackground
import app.solrelio.ui.components.LoadingBox
import app.solrelio.ui.theme.lineSubtle
import app.solrelio.ui.theme.muted
import app.solrelio.ui.theme.textWhite
import app.solrelio.ui.theme.webCard
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Fixed list of twelve tiles for the empty state; each label is both the text shown and the exact
 * query sent when the tile is tapped, and it also picks the tile's gradient through gradientFor.
 */
private val GENRE_TILES = listOf(
    GenreTile("Pop", Icons.Filled.MusicNote),
    GenreTile("Hip-Hop", Icons.Filled.Headphones),
    GenreTile("Dance", Icons.Filled.Equalizer),
    GenreTile("Chill", Icons.Filled.SelfImprovement),
    GenreTile("Rock", Icons.Filled.Bolt),
    GenreTile("Klassik", Icons.Filled.Piano),
    GenreTile("Lofi", Icons.Filled.Bedtime),
    GenreTile("Phonk", Icons.Filled.NightsStay),
    GenreTile("Synthwave", Icons.Filled.AutoAwesome),
    GenreTile("Indie", Icons.Filled.Album),
    GenreTile("Soul", Icons.Filled.MusicNote),
    GenreTile("Electronic", Icons.Filled.Equalizer)
)

@Composable
fun SearchScreen(vm: AppViewModel, onPlaySong: (List<Song>, Int) -> Unit) {
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    // null means no answered search and shows the genre grid, while an empty list means a finished
    // search with no hits and shows the "nothing found" message instead.
    var results by remember { mutableStateOf<List<Song>?>(null) }
    var searching by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Holds the one search in flight, so each new doSearch can cancel it before starting another.
    var job by remember { mutableStateOf<Job?>(null) }
    // Kept as a State and read through .value inside each row, so liking a song updates the heart
    // without a new search.
    val likedIds = vm.likedIds.collectAsState()

    // A query handed over by the view model fills the box and is consumed.
    val pendingSearch by vm.pendingSearch.collectAsState()
    // Keyed on the pending value, so it runs again whenever the view model emits a different one;
    // a null value does nothing.
    LaunchedEffect(pendingSearch) {
        pendingSearch?.let {
            query = it
            vm.consumeSearch()
            // Clearing results here lets the auto-search effect below accept the new query instead
            // of treating it as already answered; a search still running for the old query is
            // cancelled, so it neither blocks the new one nor answers it.
            results = null; error = null; job?.cancel(); searching = false
        }
    }
    val playerState by PlayerManager.state.collectAsState()
    val currentSong = playerState.current

    // Because every call cancels the previous job first, fast typing sends only the last text:
    // typing "rock" with gaps under 320 ms cancels the jobs for "r", "ro" and "roc" during their
    // delay, so one request for "rock" is made. A blank query skips the request and returns to the
    // genre grid. searching is set at once, so the loading box covers the debounce wait too.
    fun doSearch(q: String) {
        job?.cancel()
        if (q.isBlank()) { results = null; error = null; searching = false; return }
        searching = true; error = null
        job = scope.launch {
            // The delay is a cancellation point, so a job cancelled while waiting never sends a
            // request.
            delay(320) // debounce
            val r = safeApi { searchRequest(q) }
            // If the job was cancelled while the request ran, this throws instead of letting an
            // old answer overwrite the state of a newer query.
            ensureActive()
            if (r.isSuccess) {
                // A successful reply without songs becomes an empty list, which leads to the
                // "nothing found" branch rather than the grid.
                results = r.getOrNull()?.songs ?: emptyList(); error = null
            } else {
                // Uses the exception's message when there is one, otherwise a fixed hint; results
                // is cleared so only the error shows.
                error = r.exceptionOrNull()?.message ?: "Suche fehlgeschlagen – prüfe dein Internet."; results = null
            }
            // Reached only by a job that was not cancelled, so any code that cancels a job must
            // set searching itself, as doSearch, its blank branch and the pending-search effect
            // do.
            searching = false
        }
    }

    // auto-search if seeded from elsewhere, also with the query that is already in the box
    LaunchedEffect(query, pendingSearch) { if (query.isNotBlank() && results == null && !searching) doSearch(query) }

    // imePadding lifts the whole screen above the keyboard, so results stay visible while typing.
    GlowBackground(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).imePadding()) {
        Column(Modifier.fillMaxSize()) {
            // sticky search bar
            Column(Modifier.background(MaterialTheme.colorScheme.background).statusBarsPadding().padding(horizontal = 16.dp, vertical = 12.dp)) {
                Text("Suchen", color = textWhite, style = MaterialTheme.typography.headlineLarge.copy(fontWeight = FontWeight.Bold))
                Spacer(Modifier.height(12.dp))
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(webCard).padding(horizontal = 12.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Search, null, modifier = Modifier.size(20.dp), tint = muted)
                    Spacer(Modifier.width(8.dp))
                    // Each keystroke restarts the debounce; the keyboard's search action calls
                    // doSearch again with the same text, which starts the 320 ms wait over.
                    BasicTextField(value = query, onValueChange = { query = it; doSearch(it) },
                        textStyle = TextStyle(color = textWhite, fontSize = 16.sp),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = { doSearch(query) }),
                        singleLine = true, cursorBrush = SolidColor(textWhite),
                        decorationBox = { inner ->
                            if (query.isEmpty()) Text("Songs, Künstler suchen…", style = TextStyle(color = muted, fontSize = 16.sp))
                            inner()
                        }, modifier = Modifier.weight(1f))
                    // Clearing the text is emptying the box: doSearch cancels a waiting or running
                    // search, clears results and error, and returns the screen to the genre grid.
                    if (query.isNotEmpty()) Icon(Icons.Filled.Close, null, modifier = Modifier.size(18.dp).clickable { query = ""; doSearch("") }, tint = muted)
                }
            }
            // One-pixel divider between the fixed search bar and the content below it.
            Box(Modifier.fillMaxWidth().height(1.dp).background(lineSubtle))

            // Order matters: searching is checked first so an old error or old results are hidden
            // while a new search runs, and error comes before results.
            when {
                searching -> LoadingBox()
                // The delegated property cannot be smart-cast, so the null check above is repeated
                // with !!.
                error != null -> ErrorBox(error!!)
                results == null -> {
                    // empty state – genre grid
                    LazyVerticalGrid(columns = GridCells.Fixed(2),
                        contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        modifier = Modifier.fillMaxSize()) {
                        // A tap sets the query and searches right away; the auto-search effect
                        // then sees searching as true and does not start a second search.
                        items(GENRE_TILES) { tile ->
                            val grad = gradientFor(tile.label)
                            Box(Modifier.height(84.dp).clip(RoundedCornerShape(10.dp))
                                .background(Brush.linearGradient(listOf(grad.first, grad.second)))
                                .clickable { query = tile.label; doSearch(tile.label) }) {
                                // Dark overlay on the lower half of the tile keeps the white label
                                // readable on any gradient.
                                Box(Modifier.matchParentSize().background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.5f)))))
                                Text(tile.label, color = textWhite, fontWeight = FontWeight.Black, fontSize = 18.sp, letterSpacing = (-0.4).sp,
                                    modifier = Modifier.align(Alignment.BottomStart).padding(10.dp))
                                Box(Modifier.align(Alignment.TopEnd).padding(8.dp).size(28.dp).clip(RoundedCornerShape(8.dp)).background(Color.Black.copy(alpha = 0.3f)), contentAlignment = Alignment.Center) {
                                    Icon(tile.icon, null, modifier = Modifier.size(16.dp), tint = textWhite.copy(alpha = 0.9f))
                                }
                            }
                        }
                    }
                }
                else -> {
                    // Safe because the branch above handled null; the delegate again stops
                    // smart-casting.
                    val r = results!!
                    if (r.isEmpty()) ErrorBox("Nichts gefunden – versuche einen anderen Begriff.")
                    else {
                        Text("${r.size} Ergebnisse", style = MaterialTheme.typography.bodySmall, color = muted,
                            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp))
                        LazyColumn(contentPadding = PaddingValues(bottom = 16.dp)) {
                            // youtubeVideoId is the item key, so ids must be unique within one
                            // result list. onPlay reads results when tapped, and each row gets the
                            // global playing flag alongside its own isCurrent. The remove callback
                            // is passed only when the id is in vm.libraryIds, otherwise null.
                            itemsIndexed(results!!, key = { _, s -> s.youtubeVideoId }) { i, song ->
                                SongRow(song = song, isCurrent = currentSong?.youtubeVideoId == song.youtubeVideoId,
                                    isPlaying = playerState.isPlaying, isLiked = song.youtubeVideoId in likedIds.value,
                                    onPlay = { onPlaySong(results!!, i) },
                                    onToggleLike = { vm.toggleLike(song) },
                                    onAddToPlaylist = { vm.addSongToPlaylist(it, song) },
                                    onRemoveFromLibrary = if (song.youtubeVideoId in vm.libraryIds) {{ vm.removeFromLibrary(song.youtubeVideoId) }} else null)
                            }
                        }
                    }
                }
            }
        }
    }
}
