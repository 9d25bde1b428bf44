/*
 * Wraps a list of songs, which is empty by default.
 */
package app.solrelio.data

data class SongsResponse(
    val songs: List<Song> = emptyList(),
)
