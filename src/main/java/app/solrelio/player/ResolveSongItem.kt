package app.solrelio.player

import androidx.media3.common.MediaItem

import app.solrelio.data.Song

/**
 * Pairs the song with its MediaItem: downloaded file and cache first, then LocalYouTube.
 * Null when no URI resolves.
 */
internal suspend fun resolveSongItem(song: Song): Pair<Song, MediaItem>? {
    val uri = PlayerManager.uriFor(song) ?: PlayerManager.resolveUri(song)
    return uri?.let { song to PlayerManager.buildItem(song, it) }
}
