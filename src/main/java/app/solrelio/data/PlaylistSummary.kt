/*
 * Describes one playlist; the optional details default to null, and songCount defaults to 0 when
 * omitted.
 */
package app.solrelio.data

import com.squareup.moshi.Json

data class PlaylistSummary(
    val id: String,
    val name: String,
    val description: String? = null,
    val cover: String? = null,
    val visibility: String? = null,
    @Json(name = "songCount") val songCount: Int = 0,
)
