/*
 * Playlist metadata with its songs; only id and name are required, while songCount defaults to
 * zero and songs to empty.
 */
package app.solrelio.data

import com.squareup.moshi.Json

data class PlaylistDetail(
    val id: String,
    val name: String,
    val description: String? = null,
    val cover: String? = null,
    val visibility: String? = null,
    @Json(name = "songCount") val songCount: Int = 0,
    @Json(name = "shareId") val shareId: String? = null,
    val songs: List<Song> = emptyList()
)
