/*
 * Sets a song's liked state to the requested value under the library lock, adding or removing it
 * only when needed, and returns that value.
 */
package app.solrelio.data.local

import app.solrelio.data.Song
import kotlinx.coroutines.sync.withLock

suspend fun setLiked(liked: Boolean, song: Song): Boolean {
    return LocalLibrary.mutex.withLock {
        LocalLibrary.ensureLoadedLocked()
        val list = LocalLibrary._liked.value.toMutableList()
        val present = list.any { it.youtubeVideoId == song.youtubeVideoId }
        // New likes go first, and a song already liked is not added twice.
        if (liked && !present) list.add(0, song)
        if (!liked && present) list.removeAll { it.youtubeVideoId == song.youtubeVideoId }
        LocalLibrary._liked.value = list
        LocalLibrary._likedIds.value = list.map { it.youtubeVideoId }.toSet()
        LocalLibrary.writeSongs("liked.json", list)
        liked
    }
}
