/*
 * Full-screen now-playing view driven by two PlayerManager flows: state (current song, queue,
 * playing, shuffle and repeat flags, error) and position (position and duration in milliseconds).
 * A toggle swaps the artwork and controls for an editable queue list. Every playback and queue
 * command goes straight to PlayerManager, while the like state is read from the view model and
 * toggled through it. Seeking keeps a local drag value, so the slider and elapsed time follow the
 * finger and a single seekTo is sent only when the drag ends.
 */
package app.solrelio.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.solrelio.player.PlayerManager
import app.solrelio.ui.AppViewModel
import app.solrelio.ui.components.SongArtwork
import app.solrelio.ui.components.formatDuration
import app.solrelio.ui.theme.REPEAT_MODE_OFF
import app.solrelio.ui.theme.REPEAT_MODE_ONE
import app.solrelio.ui.theme.WebBg
import app.solrelio.ui.theme.buttonBlack
import app.solrelio.ui.theme.buttonOnBlack
import app.solrelio.ui.theme.lime
import app.solrelio.ui.theme.lineSubtle
import app.solrelio.ui.theme.muted
import app.solrelio.ui.theme.pink
import app.solrelio.ui.theme.textWhite

@Composable
fun FullPlayerScreen(vm: AppViewModel, onClose: () -> Unit) {
    // state and position are collected separately, and an emission from either one recomposes this
    // screen.
    val st by PlayerManager.state.collectAsState()
    val pos by PlayerManager.position.collectAsState()
    val likedIds by vm.likedIds.collectAsState()
    // remember keeps the toggle across recompositions only, so the queue starts closed each time
    // the player enters composition.
    var showQueue by remember { mutableStateOf(false) }
    // Während des Ziehens gilt die Position des Fingers, danach wieder die des Players.
    var dragMs by remember { mutableStateOf<Float?>(null) }
    // Short alias for the object that holds the icon content lambdas used by the buttons below.
    val icons = ComposableSingletonsFullPlayerScreen
    val song = st.current
    // While this screen is composed, system back calls onClose instead of being handled by the
    // enclosing navigation.
    BackHandler(onBack = onClose)

    Column(Modifier.fillMaxSize().background(WebBg).clickable(enabled = false) {}.statusBarsPadding().padding(horizontal = 20.dp)) {
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose, content = icons.fullPlayerCloseIcon)
            Text("Läuft gerade", color = muted, style = MaterialTheme.typography.labelLarge, modifier = Modifier.weight(1f))
            IconButton(onClick = { showQueue = !showQueue }) {
                Icon(if (showQueue) Icons.Filled.KeyboardArrowDown else Icons.Filled.QueueMusic, "Warteschlange", tint = textWhite)
            }
        }
        // In queue mode the header row and the list take over the column; the early return below
        // stops everything after it.
        if (showQueue) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Warteschlange (${st.queue.size})", color = textWhite, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                IconButton(onClick = { showQueue = false }, content = icons.chevronDownIcon)
            }
            LazyColumn(Modifier.weight(1f)) {
                // The key joins index and video id, so the same song queued twice still gets
                // distinct keys. After a move, the rows whose index changed get new keys.
                itemsIndexed(st.queue, key = { i, s -> "$i:${s.youtubeVideoId}" }) { i, s ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        SongArtwork(s.thumbnail, 40, cornerRadius = 5)
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            // The row at st.currentIndex is tinted lime to mark the current song
                            // in the queue.
                            Text(s.title, color = if (i == st.currentIndex) lime else textWhite, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(s.artist, color = muted, style = MaterialTheme.typography.bodySmall, maxLines = 1)
                        }
                        // Up is disabled on the first row and down on the last, so moveInQueue is
                        // only asked for targets inside 0 until queue.size.
                        IconButton(onClick = { PlayerManager.moveInQueue(i, i - 1) }, enabled = i > 0, modifier = Modifier.size(34.dp)) {
                            Icon(Icons.Filled.KeyboardArrowUp, "Nach oben", tint = muted)
                        }
                        IconButton(onClick = { PlayerManager.moveInQueue(i, i + 1) }, enabled = i < st.queue.size - 1, modifier = Modifier.size(34.dp)) {
                            Icon(Icons.Filled.KeyboardArrowDown, "Nach unten", tint = muted)
                        }
                        // Removal passes the row index as it was at composition time.
                        IconButton(onClick = { PlayerManager.removeFromQueue(i) }, modifier = Modifier.size(34.dp), content = icons.removeIcon)
                    }
                }
            }
            // Returning from the Column lambda skips the rest of its content, so in queue mode the
            // artwork, slider and transport controls are not composed.
            return@Column
        }
        Spacer(Modifier.height(12.dp))
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { SongArtwork(song?.thumbnail, 300, cornerRadius = 14) }
        Spacer(Modifier.height(24.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // With no current song, the title shows a placeholder, the artist line is empty
                // and the like button below is hidden.
                Text(song?.title ?: "Nichts läuft", color = textWhite, style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold), maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(song?.artist ?: "", color = muted, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            if (song != null) {
                // liked is true when the song's video id is in the likedIds set from the view
                // model, and the icon, label and tint all follow it.
                val liked = song.youtubeVideoId in likedIds
                IconButton(onClick = { vm.toggleLike(song) }) {
                    Icon(if (liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, if (liked) "Aus Favoriten entfernen" else "Zu Favoriten",
                        tint = if (liked) pink else muted)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // A negative duration is clamped to 0 before it is used as the slider's upper bound.
        val duration = pos.durationMs.coerceAtLeast(0L).toFloat()
        // The range is at least 0..1, so a zero duration never gives the slider an empty range,
        // and the value is clamped into it; e.g. duration 0 with position 5000 shows value 1.
        // While dragging, only dragMs changes. On release, seekTo gets the dragged value truncated
        // to whole ms, and dragMs is cleared so the slider follows the player again.
        Slider(
            value = (dragMs ?: pos.positionMs.toFloat()).coerceIn(0f, duration.coerceAtLeast(1f)),
            onValueChange = { dragMs = it },
            onValueChangeFinished = { dragMs?.let { PlayerManager.seekTo(it.toLong()) }; dragMs = null },
            valueRange = 0f..duration.coerceAtLeast(1f),
            colors = SliderDefaults.colors(thumbColor = lime, activeTrackColor = lime, inactiveTrackColor = lineSubtle),
        )
        Row(Modifier.fillMaxWidth()) {
            // Shows the drag target while dragging, otherwise the player position. Dividing by
            // 1000 truncates, e.g. 125,900 ms becomes 125 s.
            Text(formatDuration(((dragMs?.toLong() ?: pos.positionMs) / 1000).toInt()), color = muted, style = MaterialTheme.typography.labelMedium, modifier = Modifier.weight(1f))
            // Uses the same clamp as the slider, so a negative duration shows as zero.
            Text(formatDuration((pos.durationMs.coerceAtLeast(0L) / 1000).toInt()), color = muted, style = MaterialTheme.typography.labelMedium)
        }
        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { PlayerManager.toggleShuffle() }) {
                Icon(Icons.Filled.Shuffle, if (st.shuffleEnabled) "Zufallswiedergabe aus" else "Zufallswiedergabe an", tint = if (st.shuffleEnabled) lime else muted)
            }
            IconButton(onClick = { PlayerManager.prev() }, modifier = Modifier.size(56.dp), content = icons.skipPreviousIcon)
            IconButton(onClick = { PlayerManager.toggle() }, modifier = Modifier.size(72.dp).clip(CircleShape).background(buttonBlack)) {
                Icon(if (st.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (st.isPlaying) "Pause" else "Abspielen", tint = buttonOnBlack, modifier = Modifier.size(36.dp))
            }
            IconButton(onClick = { PlayerManager.next() }, modifier = Modifier.size(56.dp), content = icons.skipNextIcon)
            IconButton(onClick = { PlayerManager.toggleRepeat() }) {
                // Any repeat mode other than OFF or ONE is labelled as repeat all. Only ONE gets
                // the RepeatOne icon, and only OFF is drawn muted.
                val label = when (st.repeatMode) { REPEAT_MODE_OFF -> "Wiederholen: aus"; REPEAT_MODE_ONE -> "Wiederholen: eins"; else -> "Wiederholen: alle" }
                Icon(if (st.repeatMode == REPEAT_MODE_ONE) Icons.Filled.RepeatOne else Icons.Filled.Repeat, label,
                    tint = if (st.repeatMode == REPEAT_MODE_OFF) muted else lime)
            }
        }
        // A non-null player error is shown as muted text under the controls. Nothing is shown when
        // it is null.
        st.error?.let { Text(it, color = muted, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 12.dp)) }
    }
}
