/*
 * Wraps one required video id under the JSON key videoId.
 */
package app.solrelio.data

import com.squareup.moshi.Json

data class VideoIdBody(
    @Json(name = "videoId") val videoId: String,
)
