/*
 * Removes every trace of one video from the queue, the files and the state, persists the index,
 * then re-enqueues the song for a fresh download.
 */
package app.solrelio.data

import android.content.Context
import kotlinx.coroutines.flow.update

/** Repariert einen Download: Reste löschen, Zustand zurücksetzen, neu einreihen. */
internal suspend fun repairBlock(ctx: Context, videoId: String, song: Song) {
    // Removes all queued entries for this id, not just the first.
    DownloadManager.queue.removeAll { it.youtubeVideoId == videoId }
    DownloadManager.deleteAudioFiles(ctx, videoId)
    DownloadManager._state.update { st -> st.copy(
        statuses = st.statuses - videoId,
        songs = st.songs.filter { it.videoId != videoId }
    ) }
    DownloadManager.saveIndex(ctx)
    DownloadManager.enqueue(listOf(song))
}
