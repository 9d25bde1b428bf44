/*
 * Builds a new playlist with a random UUID id from a name, a visibility and its first songs. It
 * then appends the playlist to the in-memory list under the library mutex, rebuilds the summaries,
 * saves every playlist and returns the new entry.
 */
package app.solrelio.data.local

import app.solrelio.data.PlaylistDetail
import app.solrelio.data.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.UUID

suspend fun LocalLibrary.createPlaylist(name: String, songs: List<Song>, visibility: String): PlaylistDetail {
    return withContext(Dispatchers.IO) {
        LocalLibrary.mutex.withLock {
            LocalLibrary.ensureLoadedLocked()
            System.currentTimeMillis()
            // A name that is empty after trimming gets the default. The first song's thumbnail is
            // taken, or null when songs is empty.
            val entry = PlaylistDetail(
                UUID.randomUUID().toString(),
                name.trim().ifEmpty { "Neue Playlist" },
                null,
                songs.firstOrNull()?.thumbnail,
                visibility,
                songs.size,
                null,
                songs.toList(),
            )
            // New playlists go to the end of the list.
            LocalLibrary._playlists.value = LocalLibrary._playlists.value + entry
            LocalLibrary._summaries.value = LocalLibrary._playlists.value.map(LocalLibrary::toSummary)
            LocalLibrary.writePlaylists(LocalLibrary._playlists.value)
            // The returned object is the one stored in the flow.
            entry
        }
    }
}
