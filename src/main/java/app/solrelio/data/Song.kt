/*
 * Holds one track's video id, title, artist, thumbnail and optional length in seconds, with JSON
 * keys given explicitly.
 */
package app.solrelio.data

import com.squareup.moshi.Json

data class Song(
    val id: String? = null,
    @Json(name = "youtubeVideoId") val youtubeVideoId: String,
    val title: String,
    val artist: String,
    val thumbnail: String,
    val duration: Long? = null,
    @Json(name = "channelId") val channelId: String? = null,
) {
    /** Duration in seconds as Int, 0 when unknown. */
    val durationSec: Int get() = (duration ?: 0L).toInt()
}
