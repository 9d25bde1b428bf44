/*
 * Carries an optional name and visibility, each null unless given.
 */
package app.solrelio.data

import com.squareup.moshi.Json

data class UpdatePlaylistBody(
    val name: String? = null,
    @Json(name = "visibility") val visibility: String? = null,
)
