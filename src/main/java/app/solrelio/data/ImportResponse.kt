/*
 * Moshi-mapped import result holding an optional title, source and total, plus the imported songs.
 */
package app.solrelio.data

import com.squareup.moshi.Json

data class ImportResponse(
    val title: String? = null,
    @Json(name = "source") val source: String? = null,
    val songs: List<Song> = emptyList(),
    val total: Int? = null
)
