/*
 * Holds ready-made composable lambdas as stored values: a play icon and a shuffle icon for the two
 * playback buttons, plus two lazy-list item bodies for the loading state and the empty state of
 * the favourites list. The values live in an object, so each lambda is created once when the
 * object is first used and then reused, not rebuilt on every recomposition.
 */
package app.solrelio.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.solrelio.ui.components.LoadingBox
import app.solrelio.ui.theme.buttonOnBlack
import app.solrelio.ui.theme.muted
import app.solrelio.ui.theme.pink
import app.solrelio.ui.theme.textWhite
import app.solrelio.ui.theme.webCard

/**
 * Internal, so only code in the same module can read these fields; the object holds no state
 * besides the lambdas.
 */
internal object ComposableSingletonsLikedScreen {
    // Play icon for the "play all" button
    val playArrowIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Filled.PlayArrow,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = buttonOnBlack
            )
    }

    // Shuffle icon for the shuffle button
    val shuffleIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Filled.Shuffle,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = textWhite
            )
    }

    // List item shown while the favourites are loading
    val loadingItem: @Composable LazyItemScope.() -> Unit = {
        LoadingBox()
    }

    // List item shown when there are no favourites yet
    val emptyStateItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 48.dp),
            contentAlignment = Alignment.Center
        ) {
            // The outer Box fills the width and centers this Column, and the Column centers each
            // child horizontally, so the icon circle and both texts line up on one axis.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Clip comes before background so the webCard fill is painted inside the circle;
                // in the other order a square would be filled.
                Box(
                    Modifier.size(72.dp).clip(CircleShape).background(webCard),
                    contentAlignment = Alignment.Center
                ) {
                    // The 32dp heart in the 72dp circle leaves 20dp of margin on each side.
                    Icon(
                        Icons.Filled.Favorite,
                        null,
                        Modifier.size(32.dp),
                        tint = pink
                    )
                }
                // 14dp separates the circle from the title, more than the 6dp below the title.
                Spacer(Modifier.height(14.dp))
                Text(
                    "Noch keine Favoriten",
                    color = textWhite,
                    style = MaterialTheme.typography.titleMedium
                )
                Spacer(Modifier.height(6.dp))
                // The explicit line break splits the hint into two lines, and TextAlign.Center
                // centers each line, which the Column's alignment alone does not do for text
                // inside one Text.
                Text(
                    "Tippe auf das Herz bei einem Song,\num ihn hier zu sichern.",
                    color = muted,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
