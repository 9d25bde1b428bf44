package app.solrelio.data.local

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Ensure the in-memory flows have read the files from disk. Safe to call
 * many times — guarded by the [loaded] flag inside the mutex.
 */
suspend fun LocalLibrary.ensureLoaded() {
    withContext(Dispatchers.IO) {
        LocalLibrary.mutex.withLock {
            if (LocalLibrary.loaded) return@withLock
            LocalLibrary._liked.value = LocalLibrary.readSongs("liked.json")
            // The id set is rebuilt from the liked list so both match.
            LocalLibrary._likedIds.value = LocalLibrary._liked.value.map { it.youtubeVideoId }.toSet()
            LocalLibrary._playlists.value = LocalLibrary.readPlaylists()
            LocalLibrary._summaries.value = LocalLibrary._playlists.value.map(LocalLibrary::toSummary)
            LocalLibrary._recent.value = LocalLibrary.readSongs("recent.json")
            // The flag is set before migration, so if migration throws, later calls do not read
            // the files again.
            LocalLibrary.loaded = true
            LocalLibrary.migrateLegacySnapshots()
        }
    }
}
