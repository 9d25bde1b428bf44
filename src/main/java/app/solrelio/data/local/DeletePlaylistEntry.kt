/*
 * Removes every playlist with a matching id under the library mutex, then rebuilds summaries and
 * writes the remaining playlists to disk.
 */
package app.solrelio.data.local

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

suspend fun LocalLibrary.deletePlaylist(id: String) {
    withContext(Dispatchers.IO) {
        LocalLibrary.mutex.withLock {
            LocalLibrary.ensureLoadedLocked()
            // An unknown id removes nothing, but the file is still rewritten.
            LocalLibrary._playlists.value = LocalLibrary._playlists.value.filterNot { it.id == id }
            LocalLibrary._summaries.value = LocalLibrary._playlists.value.map(LocalLibrary::toSummary)
            LocalLibrary.writePlaylists(LocalLibrary._playlists.value)
        }
    }
}
