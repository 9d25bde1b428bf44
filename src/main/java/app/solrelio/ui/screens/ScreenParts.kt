/*
 * Holds shared pieces for the screens: a greeting by the hour of day, a fixed colour pair per
 * name, and SongRow, the row used for a song in a list. gradientFor maps a name's hash onto
 * GRADIENTS, so the same name gets the same pair on every call. SongRow collects the playlist
 * summaries from LocalLibrary itself. Play, like and add-to-playlist go out through callbacks,
 * while play-next calls PlayerManager directly and the download icon is DownloadButton.
 */
package app.solrelio.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.solrelio.data.Song
import app.solrelio.data.local.LocalLibrary
import app.solrelio.player.PlayerManager
import app.solrelio.ui.components.DownloadButton
import app.solrelio.ui.components.SongArtwork
import app.solrelio.ui.components.VybeEqualizer
import app.solrelio.ui.components.alsNaechstesIcon
import app.solrelio.ui.components.formatDuration
import app.solrelio.ui.theme.lime
import app.solrelio.ui.theme.muted
import app.solrelio.ui.theme.pink
import app.solrelio.ui.theme.textWhite
import java.util.Calendar

/** Begrüßung nach Tageszeit. */
fun greeting(): String = when (Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
    in 5..10 -> "Guten Morgen"
    in 11..17 -> "Guten Tag"
    in 18..22 -> "Guten Abend"
    else -> "Gute Nacht"
}

/**
 * There are eight light-to-dark pairs. gradientFor takes floorMod of the hash code, so a negative
 * hash still lands in 0..7; for example, a hash of -3 picks index 5, not -3.
 */
private val GRADIENTS = listOf(
    Color(0xFFFFD8A8) to Color(0xFFFFA94D),
    Color(0xFFB2F2BB) to Color(0xFF69DB7C),
    Color(0xFFA5D8FF) to Color(0xFF4DABF7),
    Color(0xFFD0BFFF) to Color(0xFF9775FA),
    Color(0xFFFFC9C9) to Color(0xFFFF8787),
    Color(0xFF99E9F2) to Color(0xFF3BC9DB),
    Color(0xFFFFEC99) to Color(0xFFFFD43B),
    Color(0xFFFCC2D7) to Color(0xFFF783AC),
)

/** Zwei Farben für eine Kachel, fest aus dem Namen abgeleitet. */
fun gradientFor(name: String): Pair<Color, Color> = GRADIENTS[Math.floorMod(name.hashCode(), GRADIENTS.size)]

/**
 * Eine Songzeile: Tippen spielt, daneben "Als Nächstes", Download, Herz und ein Menü zum
 * Hinzufügen zu einer Playlist der Bibliothek (und zum Entfernen aus der Bibliothek, wenn gegeben).
 */
@Composable
fun SongRow(
    song: Song,
    isCurrent: Boolean,
    isPlaying: Boolean,
    isLiked: Boolean,
    onPlay: () -> Unit,
    onToggleLike: () -> Unit,
    onAddToPlaylist: (String) -> Unit,
    onRemoveFromLibrary: (() -> Unit)? = null,
) {
    // Each row collects the summaries on its own, so its menu always lists the library's current
    // playlists.
    val playlists by LocalLibrary.summariesFlow.collectAsState()
    // The flag is remembered per row and opens only that row's menu; dismissing the menu or
    // choosing any entry sets it back to false.
    var menu by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 6.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Only the artwork and the text play the song; weight(1f) gives this part the width left
        // after the four 38 dp buttons, whose clicks stay separate.
        Row(Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).clickable(onClick = onPlay), verticalAlignment = Alignment.CenterVertically) {
            Box(contentAlignment = Alignment.Center) {
                SongArtwork(song.thumbnail, 48, cornerRadius = 6)
                // For the current song, a 35 % black layer covers the 48 dp artwork, with
                // VybeEqualizer on top driven by isPlaying.
                if (isCurrent) {
                    Box(Modifier.size(48.dp).clip(RoundedCornerShape(6.dp)).background(Color.Black.copy(alpha = 0.35f)), contentAlignment = Alignment.Center) {
                        VybeEqualizer(isPlaying, Modifier, 2.5.dp, 12.dp, 2.dp)
                    }
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(song.title, color = if (isCurrent) lime else textWhite, style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Medium), maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A duration of zero or less leaves the subtitle as the artist alone, without the
                // "·" separator.
                val sub = if (song.durationSec > 0) "${song.artist} · ${formatDuration(song.durationSec)}" else song.artist
                Text(sub, color = muted, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // Play-next calls PlayerManager directly instead of going through a callback, so the
        // button does the same on every screen that uses SongRow.
        IconButton(onClick = { PlayerManager.playNext(song) }, modifier = Modifier.size(38.dp), content = alsNaechstesIcon)
        DownloadButton(song, Modifier.size(38.dp))
        IconButton(onClick = onToggleLike, modifier = Modifier.size(38.dp)) {
            // The content description changes with isLiked; the UI tests find the heart by "Zu
            // Favoriten" and wait for "Aus Favoriten entfernen".
            Icon(if (isLiked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, if (isLiked) "Aus Favoriten entfernen" else "Zu Favoriten",
                tint = if (isLiked) pink else muted, modifier = Modifier.size(20.dp))
        }
        // The Box anchors the dropdown menu to the more button.
        Box {
            IconButton(onClick = { menu = true }, modifier = Modifier.size(38.dp)) {
                Icon(Icons.Filled.MoreVert, "Mehr", tint = muted, modifier = Modifier.size(20.dp))
            }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                // With no playlists, a disabled hint entry appears, so the menu never opens empty.
                if (playlists.isEmpty()) DropdownMenuItem(text = { Text("Noch keine Playlists", color = muted) }, onClick = { menu = false }, enabled = false)
                // Each entry passes the playlist id to onAddToPlaylist; the name is used only in
                // the label.
                playlists.forEach { pl ->
                    DropdownMenuItem(text = { Text("Zu „${pl.name}“ hinzufügen") }, onClick = { menu = false; onAddToPlaylist(pl.id) })
                }
                // The remove entry appears only when the caller passes onRemoveFromLibrary.
                onRemoveFromLibrary?.let { remove ->
                    DropdownMenuItem(text = { Text("Aus Bibliothek entfernen") }, onClick = { menu = false; remove() })
                }
            }
        }
    }
}
