package app.solrelio.data

import android.content.Context

suspend fun deleteCoroutine(ctx: Context, videoId: String) {
    DownloadManager.queue.removeAll { it.youtubeVideoId == videoId }
    DownloadManager.deleteAudioFiles(ctx, videoId)
    // Drops both this id's status entry and its song row; an unknown id leaves both unchanged.
    DownloadManager._state.value = DownloadManager._state.value.copy(
        statuses = DownloadManager._state.value.statuses - videoId,
        songs = DownloadManager._state.value.songs.filter { it.videoId != videoId }
    )
    DownloadManager.saveIndex(ctx)
}
