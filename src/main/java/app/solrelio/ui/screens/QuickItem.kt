/*
 * Describes one quick-pick entry by its display fields, plus an optional song or playlist.
 */
package app.solrelio.ui.screens

import app.solrelio.data.PlaylistSummary
import app.solrelio.data.Song

internal data class QuickItem(
    val id: String,
    val title: String,
    val imageUrl: String?,
    val song: Song? = null,
    val playlist: PlaylistSummary? = null,
)
