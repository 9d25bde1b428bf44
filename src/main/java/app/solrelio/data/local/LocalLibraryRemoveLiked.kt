/*
 * Removes a video id from the liked songs under the library lock, then republishes and saves them.
 */
package app.solrelio.data.local

import kotlinx.coroutines.sync.withLock

suspend fun removeLiked(videoId: String) {
    LocalLibrary.mutex.withLock {
        LocalLibrary.ensureLoadedLocked()
        val list = LocalLibrary._liked.value.toMutableList()
        list.removeAll { it.youtubeVideoId == videoId }
        LocalLibrary._liked.value = list
        // The id set is rebuilt from the list so the two stay in step.
        LocalLibrary._likedIds.value = list.map { it.youtubeVideoId }.toSet()
        LocalLibrary.writeSongs("liked.json", list)
    }
}
