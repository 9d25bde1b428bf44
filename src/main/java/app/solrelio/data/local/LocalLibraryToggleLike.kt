/*
 * Flips a song's liked state under the library lock, updating the list, its id set and the saved
 * file, and returns the new state.
 */
package app.solrelio.data.local

import app.solrelio.data.Song
import kotlinx.coroutines.sync.withLock

suspend fun toggleLike(song: Song): Boolean {
    return LocalLibrary.mutex.withLock {
        LocalLibrary.ensureLoadedLocked()
        val currentlyLiked = LocalLibrary._liked.value.any { it.youtubeVideoId == song.youtubeVideoId }
        val list = LocalLibrary._liked.value.toMutableList()
        if (currentlyLiked) list.removeAll { it.youtubeVideoId == song.youtubeVideoId } else list.add(0, song)
        LocalLibrary._liked.value = list
        LocalLibrary._likedIds.value = list.map { it.youtubeVideoId }.toSet()
        LocalLibrary.writeSongs("liked.json", list)
        // For example, a song not yet liked is put at the front of the list and true is returned.
        !currentlyLiked
    }
}
