/*
 * Holds fixed composable lambdas as vals on a single object, so each lambda is built once, when
 * the object is first used, and the same instance is handed out on every read. None of them take
 * parameters. They read only the theme constants and MaterialTheme, so they fit any slot with a
 * matching signature. The receiver type marks where each one fits: plain lambdas for icon or text
 * slots, LazyItemScope ones for lazy-list item content, and RowScope ones for content slots whose
 * lambdas run inside a Row, such as Material3 button content.
 */
package app.solrelio.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.solrelio.ui.components.LoadingBox
import app.solrelio.ui.theme.buttonOnBlack
import app.solrelio.ui.theme.lime
import app.solrelio.ui.theme.muted
import app.solrelio.ui.theme.textWhite
import app.solrelio.ui.theme.webCard

// Kleine, statische Composables hier „singleton“-cachen, um unnötige
// Recompositions/Lambda-Instanzen zu vermeiden. KEINE Side-Effects!
internal object ComposableSingletonsPlaylistScreen {

    // Icons/Texte (statisch)
    val arrowBackIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Zurück",
            modifier = Modifier.size(24.dp),
            tint = textWhite
        )
    }

    /**
     * Has a null contentDescription, so accessibility services treat it as decorative.
     */
    val moreVertIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.MoreVert, contentDescription = null, modifier = Modifier.size(22.dp), tint = textWhite)
    }

    /**
     * Centering the Row vertically lines up the 18dp icon with the 15sp label. The icon has no
     * contentDescription because the label beside it already names the action.
     */
    val addSongRow: @Composable () -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(18.dp), tint = textWhite)
            Spacer(Modifier.width(8.dp))
            Text("Song hinzufügen", fontSize = 15.sp)
        }
    }

    /**
     * Same icon, 8dp gap and label layout as addSongRow, so the menu rows line up.
     */
    val downloadRow: @Composable () -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.FileDownload, contentDescription = null, modifier = Modifier.size(18.dp), tint = textWhite)
            Spacer(Modifier.width(8.dp))
            Text("Herunterladen", fontSize = 15.sp)
        }
    }

    /**
     * Icon and label both use MaterialTheme.colorScheme.error, read during composition, so they
     * follow the active color scheme. The other rows use fixed theme constants instead.
     */
    val deleteRow: @Composable () -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Delete, contentDescription = null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.error)
            Spacer(Modifier.width(8.dp))
            Text("Löschen", color = MaterialTheme.colorScheme.error, fontSize = 15.sp)
        }
    }

    /**
     * Tinted with buttonOnBlack rather than textWhite, and 20dp.
     */
    val playArrowIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.PlayArrow, contentDescription = null, modifier = Modifier.size(20.dp), tint = buttonOnBlack)
    }

    /**
     * Unlike moreVertIcon and playArrowIcon, this icon carries a contentDescription, so screen
     * readers announce it.
     */
    val shuffleIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Shuffle, contentDescription = "Shuffle", modifier = Modifier.size(22.dp), tint = textWhite)
    }

    // Wiederverwendbare Items (ohne Keys!)
    val loadingItem: @Composable LazyItemScope.() -> Unit = {
        LoadingBox()
    }

    /**
     * Placeholder item for an empty list. Its Box fills the width so that Alignment.Center centers
     * the column horizontally.
     */
    val emptyStateItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp, horizontal = 16.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // clip comes before background so the fill is drawn inside the circle. In the
                // reverse order the 64dp background would paint as a square.
                Box(
                    modifier = Modifier.size(64.dp).clip(CircleShape).background(webCard),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Filled.MusicNote, contentDescription = null, modifier = Modifier.size(28.dp), tint = muted)
                }
                Spacer(Modifier.height(12.dp))
                Text("Noch leer", color = textWhite, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(4.dp))
                // This hint names the same "Song hinzufügen" label that addSongRow shows.
                Text("Tippe auf ··· → Song hinzufügen", color = muted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }

    // Buttons/Dialog-Bausteine (statisch)
    val deleteButtonText: @Composable RowScope.() -> Unit = {
        Text("Löschen", color = MaterialTheme.colorScheme.error)
    }

    /**
     * RowScope receiver, like deleteButtonText and doneButtonText.
     */
    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Abbrechen", color = textWhite)
    }

    /**
     * No RowScope receiver, so it fits a plain text slot rather than a button content slot.
     */
    val deleteDialogText: @Composable () -> Unit = {
        Text("Playlist löschen?", color = textWhite)
    }

    /**
     * At alpha 0.6 the muted color is dimmer than the full-strength muted tint of the empty-state
     * icon.
     */
    val removeIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.RemoveCircleOutline, contentDescription = "Entfernen", modifier = Modifier.size(20.dp),
            tint = muted.copy(alpha = 0.6f)
        )
    }

    val doneButtonText: @Composable RowScope.() -> Unit = {
        Text("Fertig", color = textWhite)
    }

    // Such-Leiste (statische UI-Teile)
    val searchPlaceholderText: @Composable () -> Unit = {
        Text("Song suchen…")
    }
    /**
     * Unlike the other Add icon in addSongRow, this one has a contentDescription and a lime tint,
     * and it keeps Icon's default size because no size modifier is passed.
     */
    val addIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Add, contentDescription = "Hinzufügen", tint = lime)
    }
}
