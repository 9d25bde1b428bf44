/*
 * Removes a video from one playlist under the library lock, then refreshes the summaries and saves
 * all playlists.
 */
package app.solrelio.data.local

import kotlinx.coroutines.sync.withLock

suspend fun removeSong(playlistId: String, videoId: String) {
    LocalLibrary.mutex.withLock {
        LocalLibrary.ensureLoadedLocked()
        LocalLibrary._playlists.value = LocalLibrary._playlists.value.map { pl ->
            if (pl.id != playlistId) return@map pl
            val songs = pl.songs.filter { it.youtubeVideoId != videoId }
            // songCount follows the filtered list; an unknown playlist or video changes nothing,
            // yet the playlists are still written.
            pl.copy(songCount = songs.size, songs = songs)
        }
        LocalLibrary._summaries.value = LocalLibrary._playlists.value.map { LocalLibrary.toSummary(it) }
        LocalLibrary.writePlaylists(LocalLibrary._playlists.value)
    }
}
