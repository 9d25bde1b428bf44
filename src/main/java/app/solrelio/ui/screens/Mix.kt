/*
 * Groups a named, subtitled list of songs shown as one mix.
 */
package app.solrelio.ui.screens

import app.solrelio.data.Song

internal data class Mix(val name: String, val subtitle: String, val songs: List<Song>)
