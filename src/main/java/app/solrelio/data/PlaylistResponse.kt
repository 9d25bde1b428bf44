/*
 * Holds the playlist under one nullable key that defaults to null.
 */
package app.solrelio.data

data class PlaylistResponse(
    val playlist: PlaylistDetail? = null
)
