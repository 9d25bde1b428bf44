/*
 * Drives an import flow held in remembered Compose state: the user enters a URL, reviews the
 * fetched songs to select and rename them, and then confirms to open the created playlist.
 * ImportScreen owns every MutableState and passes the holders themselves, not their values, to
 * startImport, createPlaylist and the action objects, so results written from coroutines recompose
 * the screen. The step string chooses which view is drawn. startImport moves it from input to
 * preview, and createPlaylist moves it through importing to done, or back to preview on failure.
 * InputStep and PreviewStep hold no state and report edits through callbacks.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.solrelio.data.Song
import app.solrelio.data.safeApi
import app.solrelio.ui.components.GlowBackground
import app.solrelio.ui.components.LoadingBox
import app.solrelio.ui.components.SongArtwork
import app.solrelio.ui.theme.buttonBlack
import app.solrelio.ui.theme.buttonOnBlack
import app.solrelio.ui.theme.lime
import app.solrelio.ui.theme.lineSubtle
import app.solrelio.ui.theme.muted
import app.solrelio.ui.theme.success
import app.solrelio.ui.theme.textWhite
import app.solrelio.ui.theme.webCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Badge fill used by PreviewStep only in the "spotify" branch.
 */
private val ImportSpotifyGreen = Color(0xFF1DB954)

/**
 * Hosts the whole import flow. The state below survives recomposition through remember, and the
 * coroutine scope is cancelled when the screen leaves composition, which ends any pending import
 * or creation request.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ImportScreen(
    onBack: () -> Unit,
    /** Called with the new playlist id (may be "" if missing) and the final name, once created. */
    onCreated: (id: String, name: String) -> Unit,
    /** Called to play a single imported song from the done screen. */
    onPlaySong: (List<Song>, Int) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val stepState = remember { mutableStateOf("input") } // input | importing(loading) | preview | done
    var step by stepState
    val urlState = remember { mutableStateOf("") }
    var url by urlState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val loadingState = remember { mutableStateOf(false) }
    val loading by loadingState

    // Fallback title, used when the response has no title and again on the done view when the
    // edited name is blank.
    val titleState = remember { mutableStateOf("Importierte Playlist") }
    val title by titleState
    // "" and 0 stand for an unknown source and total.
    val sourceState = remember { mutableStateOf("") }
    val source by sourceState
    // Fetched songs, each paired with a selection flag. Every toggle assigns a new list rather
    // than mutating the old one, so the state change triggers recomposition.
    val songsState = remember { mutableStateOf(listOf<ImportSong>()) }
    var songs by songsState
    val nameState = remember { mutableStateOf("") }
    var name by nameState
    // Track count reported by the source. It can exceed songs.size when some tracks were not
    // matched, and PreviewStep compares the two.
    val totalState = remember { mutableStateOf(0) }
    val total by totalState
    // Set only together with the move to "done", so it is non-null whenever the done view is
    // drawn.
    val createdIdState = remember { mutableStateOf<String?>(null) }
    val createdId by createdIdState

    GlowBackground(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Column(Modifier.fillMaxSize()) {
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück", tint = textWhite)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
            Box(Modifier.fillMaxWidth().height(1.dp).background(lineSubtle))

            // Only one view is drawn per step. While a URL is being analysed the step stays
            // "input" and progress shows inside the button through loading; "importing" is entered
            // only by createPlaylist.
            when (step) {
                "input" -> InputStep(url, { url = it }, error, loading,
                    StartImportAction(scope, urlState, loadingState, errorState, titleState, sourceState, nameState, songsState, totalState, stepState))
                "importing" -> LoadingBox()
                "preview" -> PreviewStep(
                    title = title,
                    source = source,
                    songs = songs,
                    total = total,
                    name = name,
                    onNameChange = { name = it },
                    onToggle = { i -> songs = songs.toMutableList().also { l -> l[i] = l[i].copy(selected = !l[i].selected) } },
                    onToggleAll = { val all = songs.all { it.selected }; songs = songs.map { it.copy(selected = !all) } },
                    error = error,
                    onCreate = CreatePlaylistAction(scope, stepState, errorState, songsState, nameState, titleState, createdIdState),
                )
                "done" -> {
                    // Derived from the same selection flags createPlaylist read, since no toggle
                    // is reachable once the step has left "preview".
                    val selected = songs.filter { it.selected }.map { it.song }
                    // A blank edited name falls back to the title, e.g. a name of only spaces
                    // shows the imported title instead.
                    val shownName = name.trim().ifEmpty { title }
                    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(
                                Icons.Filled.CheckCircle,
                                contentDescription = null,
                                tint = success,
                                modifier = Modifier.size(64.dp),
                            )
                            Spacer(Modifier.height(14.dp))
                            Text("Playlist erstellt!", color = textWhite, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(4.dp))
                            Text(
                                "\"$shownName\" mit ${selected.size} ${if (selected.size == 1) "Song" else "Songs"}.",
                                color = muted,
                                fontSize = 14.sp,
                                textAlign = TextAlign.Center,
                            )
                            Spacer(Modifier.height(24.dp))
                            // Direct playback is offered only for a single-song import, starting
                            // at index 0 of that one-element list.
                            if (selected.size == 1) {
                                Button(
                                    onClick = { onPlaySong(selected, 0) },
                                    modifier = Modifier.fillMaxWidth(),
                                    colors = ButtonDefaults.buttonColors(containerColor = buttonBlack, contentColor = buttonOnBlack),
                                ) {
                                    Icon(Icons.Filled.PlayArrow, contentDescription = null)
                                    Text(" Jetzt abspielen", fontWeight = FontWeight.SemiBold)
                                }
                                Spacer(Modifier.height(10.dp))
                            }
                            // Passes the same name shown above, so a blank entry navigates under
                            // the fallback title.
                            Button(
                                onClick = { onCreated(createdId ?: "", shownName) },
                                modifier = Modifier.fillMaxWidth(),
                                colors = ButtonDefaults.buttonColors(containerColor = buttonBlack, contentColor = buttonOnBlack),
                            ) { Text("Zur Playlist", fontWeight = FontWeight.SemiBold) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Fetches the songs behind the trimmed URL and, on a non-empty result, fills the preview state and
 * switches to "preview". It returns at once for a blank URL or while a request is still loading,
 * matching the button's enabled rule in InputStep. An empty result or a failure leaves the step at
 * "input" with a message in error, which InputStep shows under the field. The title and the
 * editable name both start from the response title, or the fallback when it is null.
 */
internal fun startImport(
    scope: CoroutineScope,
    urlState: MutableState<String>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    titleState: MutableState<String>,
    sourceState: MutableState<String>,
    nameState: MutableState<String>,
    songsState: MutableState<List<ImportSong>>,
    totalState: MutableState<Int>,
    stepState: MutableState<String>,
) {
    val url by urlState
    var loading by loadingState
    var error by errorState
    var title by titleState
    var source by sourceState
    var name by nameState
    var songs by songsState
    var total by totalState
    var step by stepState
    val u = url.trim()
    if (u.isEmpty() || loading) return
    // Set before launching, so a second tap during the request hits the guard above.
    loading = true
    error = null
    scope.launch {
        safeApi { importPlaylistRequest(u) }
            .onSuccess { resp ->
                if (resp.songs.isEmpty()) {
                    error = "Playlist ist leer oder enthält keine abspielbaren Songs."
                } else {
                    title = resp.title ?: "Importierte Playlist"
                    source = resp.source ?: ""
                    name = resp.title ?: "Importierte Playlist"
                    // Every fetched song starts selected.
                    songs = resp.songs.map { ImportSong(it, true) }
                    total = resp.total ?: 0
                    step = "preview"
                }
            }
            .onFailure { error = "Import fehlgeschlagen — prüfe die URL oder versuche es später erneut." }
        // If the coroutine was cancelled meanwhile, this throws and the reset below is skipped.
        // Otherwise loading is cleared after either branch has written its state.
        ensureActive()
        loading = false
    }
}

/**
 * Sends the selected songs along with the name and title holders, and shows the loading view until
 * the result arrives. The selection is captured before launching, so it reflects the list at the
 * moment of the tap. A returned playlist id moves to "done". A missing id or a failure returns to
 * "preview" with a message, keeping the user's selection and name for another try.
 */
internal fun createPlaylist(
    scope: CoroutineScope,
    stepState: MutableState<String>,
    errorState: MutableState<String?>,
    songsState: MutableState<List<ImportSong>>,
    nameState: MutableState<String>,
    titleState: MutableState<String>,
    createdIdState: MutableState<String?>,
) {
    var step by stepState
    var error by errorState
    val songs by songsState
    var createdId by createdIdState
    // Leaving "preview" at once removes the create button from the screen while the request runs.
    step = "importing"
    error = null
    val selected = songs.filter { it.selected }.map { it.song }
    scope.launch {
        safeApi { createPlaylistRequest(selected, nameState, titleState) }
            .onSuccess { created ->
                val pid = created.playlist?.id
                if (pid != null) { createdId = pid; step = "done" }
                else { error = "Playlist konnte nicht erstellt werden."; step = "preview" }
            }
            .onFailure {
                error = "Playlist konnte nicht erstellt werden — bitte erneut versuchen."
                step = "preview"
            }
    }
}

/**
 * URL form with no state of its own: the text and error come from the caller, and onImport starts
 * the analysis. The button is enabled only for a non-blank URL when nothing is loading. While
 * loading, it shows a spinner in place of its icon and label.
 */
@Composable
private fun InputStep(url: String, onUrlChange: (String) -> Unit, error: String?, loading: Boolean, onImport: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Text(
            "Importiere Playlists, Alben und einzelne Songs von YouTube, YouTube Music oder Spotify.",
            color = muted, fontSize = 14.sp,
        )
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(
            value = url,
            onValueChange = onUrlChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("https://…") },
            leadingIcon = { Icon(Icons.Filled.Link, contentDescription = null) },
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Beispiele: …playlist?list=… · open.spotify.com/playlist/… · …/album/… · …/track/…",
            color = muted, fontSize = 12.sp,
        )
        // The error slot appears only when a message is set, e.g. after an empty or failed import.
        if (error != null) {
            Spacer(Modifier.height(12.dp))
            Text(error, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        }
        Spacer(Modifier.height(20.dp))
        Button(
            onClick = onImport,
            modifier = Modifier.fillMaxWidth(),
            enabled = url.isNotBlank() && !loading,
            colors = ButtonDefaults.buttonColors(containerColor = buttonBlack, contentColor = buttonOnBlack),
        ) {
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp), color = buttonOnBlack, strokeWidth = 2.dp,
                )
            } else {
                Icon(Icons.Filled.Download, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("Playlist analysieren", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * Shows the fetched songs as one scrolling list. A header item holds the source badge, counts, the
 * name field, the select-all row and any error. Then comes one row per song, and finally the
 * create button. Tapping a row reports its index through onToggle.
 */
@Composable
private fun PreviewStep(
    title: String,
    source: String?,
    songs: List<ImportSong>,
    total: Int?,
    name: String,
    onNameChange: (String) -> Unit,
    onToggle: (Int) -> Unit,
    onToggleAll: () -> Unit,
    error: String?,
    onCreate: () -> Unit,
) {
    val selectedCount = songs.count { it.selected }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
        item {
            // Source badge + count
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Any source other than "spotify" or "youtube", including the empty string used
                // for an unknown source, is labelled as YouTube Music.
                val (label, color) = when (source) {
                    "spotify" -> "SPOTIFY" to ImportSpotifyGreen
                    "youtube" -> "YOUTUBE" to Color(0xFFFF0033)
                    else -> "YOUTUBE MUSIC" to Color(0xFFFF0033)
                }
                Box(
                    Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(color)
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                ) {
                    Text(label, color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
                }
                Spacer(Modifier.width(8.dp))
                Text("$selectedCount / ${songs.size} Songs", color = muted, fontSize = 12.sp)
            }
            val t = total
            // Shows how many tracks the source reported but the list lacks, e.g. a total of 25
            // with 22 songs gives 3. A null total, a total of 0, or any total not above songs.size
            // hides the note.
            if (t != null && t > songs.size) {
                Spacer(Modifier.height(6.dp))
                Text(
                    "${t - songs.size} ${if (t - songs.size == 1) "Titel aus Spotify wurde" else "Titel aus Spotify wurden"} auf YouTube nicht gefunden.",
                    color = muted,
                    fontSize = 12.sp,
                )
            }

            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = name,
                onValueChange = onNameChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Name der Playlist") },
                singleLine = true,
                shape = RoundedCornerShape(10.dp),
            )

            Spacer(Modifier.height(16.dp))
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(webCard)
                    .clickable(onClick = onToggleAll)
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label follows onToggleAll's rule: when every song is selected the row
                // deselects all, otherwise it selects all, e.g. 3 of 5 selected becomes 5 of 5.
                Text(
                    if (songs.all { it.selected }) "Alle abwählen" else "Alle auswählen",
                    color = lime, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                )
            }
            Spacer(Modifier.height(8.dp))

            if (error != null) {
                Text(error, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
            }
        }

        // Rows are addressed by position, matching the index that onToggle flips in the list.
        items(songs.size) { i ->
            val s = songs[i]
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { onToggle(i) }
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SongArtwork(s.song.thumbnail, 42, cornerRadius = 8)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    // Unselected songs dim their title to the muted colour, so the selection is
                    // visible without the checkbox.
                    Text(
                        s.song.title,
                        color = if (s.selected) textWhite else muted,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    Text(s.song.artist, color = muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // Checkbox
                Box(
                    Modifier
                        .size(22.dp)
                        .clip(RoundedCornerShape(50))
                        .background(if (s.selected) lime else webCard),
                    contentAlignment = Alignment.Center,
                ) {
                    // A white dot inside the lime circle marks a selected song; unselected songs
                    // show the plain webCard circle.
                    if (s.selected) Box(Modifier.size(8.dp).clip(RoundedCornerShape(50)).background(Color.White))
                }
            }
        }

        item {
            Spacer(Modifier.height(20.dp))
            // Disabled when no song is selected, so onCreate cannot fire from here with an empty
            // selection.
            Button(
                onClick = onCreate,
                modifier = Modifier.fillMaxWidth(),
                enabled = selectedCount > 0,
                colors = ButtonDefaults.buttonColors(containerColor = buttonBlack, contentColor = buttonOnBlack),
            ) { Text("$selectedCount Songs importieren", fontWeight = FontWeight.SemiBold) }
            Spacer(Modifier.height(24.dp))
        }
    }
}
