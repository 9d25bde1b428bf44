/*
 * Moves a played song to the front of the recent list under the library lock, then publishes and
 * saves that list.
 */
package app.solrelio.data.local

import app.solrelio.data.Song
import kotlinx.coroutines.sync.withLock

suspend fun recordPlay(song: Song) {
    LocalLibrary.mutex.withLock {
        LocalLibrary.ensureLoadedLocked()
        val list = LocalLibrary._recent.value.toMutableList()
        // Removing first keeps each video id once, so a replay moves the song rather than
        // duplicating it.
        list.removeAll { it.youtubeVideoId == song.youtubeVideoId }
        list.add(0, song)
        // Keep only the 50 most recent plays
        while (list.size > LocalLibrary.MAX_RECENT) {
            list.removeLast()
        }
        LocalLibrary._recent.value = list
        LocalLibrary.writeSongs("recent.json", list)
    }
}
