/*
 * Removes one song by videoId from the queue, its audio files and in-memory state, then saves the
 * index.
 */
package app.solrelio.data

import android.content.Context
import kotlinx.coroutines.flow.update

suspend fun deleteCoroutine(ctx: Context, videoId: String) {
    DownloadManager.queue.removeAll { it.youtubeVideoId == videoId }
    DownloadManager.deleteAudioFiles(ctx, videoId)
    // The status entry and song entry go in one update; an unknown id leaves both unchanged.
    DownloadManager._state.update { st -> st.copy(
        statuses = st.statuses - videoId,
        songs = st.songs.filter { it.videoId != videoId }
    ) }
    DownloadManager.saveIndex(ctx)
}
