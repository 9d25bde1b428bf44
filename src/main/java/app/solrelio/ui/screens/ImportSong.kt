/*
 * Wraps one imported song with a mutable flag saying whether it is selected.
 */
package app.solrelio.ui.screens

import app.solrelio.data.Song

internal data class ImportSong(val song: Song, var selected: Boolean)
