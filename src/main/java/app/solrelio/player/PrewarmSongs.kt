/*
 * Maps the given songs to their YouTube video ids, in list order, and passes them to
 * LocalYouTube.prewarm.
 */
package app.solrelio.player

import app.solrelio.data.Song
import app.solrelio.data.local.LocalYouTube

internal suspend fun prewarmSongs(next: List<Song>) {
    LocalYouTube.prewarm(next.map { it.youtubeVideoId })
}
