/*
 * Adds one song to the playlist with the given id under the library mutex, skipping songs whose
 * video id is already present, then rebuilds summaries and saves every playlist.
 */
package app.solrelio.data.local

import app.solrelio.data.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

suspend fun LocalLibrary.addSong(playlistId: String, song: Song) {
    withContext(Dispatchers.IO) {
        LocalLibrary.mutex.withLock {
            // The locked variant is used here because ensureLoaded takes mutex itself, and a
            // coroutine Mutex is not reentrant.
            LocalLibrary.ensureLoadedLocked()
            LocalLibrary._playlists.value = LocalLibrary._playlists.value.map { pl ->
                if (pl.id != playlistId) return@map pl
                // Skip songs that are already in the playlist
                if (pl.songs.any { it.youtubeVideoId == song.youtubeVideoId }) return@map pl
                // For example, a playlist with 3 songs and no cover gets songCount 4 and the new
                // song's thumbnail, while an existing cover is kept.
                pl.copy(songCount = pl.songs.size + 1, cover = pl.cover ?: song.thumbnail, songs = pl.songs + song)
            }
            LocalLibrary._summaries.value = LocalLibrary._playlists.value.map(LocalLibrary::toSummary)
            // An unknown playlistId changes nothing, but the file is still rewritten.
            LocalLibrary.writePlaylists(LocalLibrary._playlists.value)
        }
    }
}
