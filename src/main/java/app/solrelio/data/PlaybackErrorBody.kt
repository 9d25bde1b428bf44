/*
 * Moshi-serialized report of a playback error, pairing the app version and build with the affected
 * video, URI and player state.
 */
package app.solrelio.data

import com.squareup.moshi.Json

/**
 * Only the nullable fields may be null; type, version, build, queue size, current index and the
 * isDownloaded and offline flags always need a value.
 */
data class PlaybackErrorBody(
    @Json(name = "type") val type: String,
    @Json(name = "appVersion") val appVersion: String,
    @Json(name = "appBuild") val appBuild: String,
    @Json(name = "videoId") val videoId: String?,
    @Json(name = "errorCode") val errorCode: Int?,
    @Json(name = "errorCodeName") val errorCodeName: String?,
    @Json(name = "message") val message: String?,
    @Json(name = "queueSize") val queueSize: Int,
    @Json(name = "currentIndex") val currentIndex: Int,
    @Json(name = "isDownloaded") val isDownloaded: Boolean,
    @Json(name = "offline") val offline: Boolean,
    @Json(name = "uri") val uri: String?,
    @Json(name = "transitionReason") val transitionReason: Int?,
    @Json(name = "playbackState") val playbackState: Int?,
)
