package app.solrelio.data

import android.content.Context

/** Repariert einen Download: Reste löschen, Zustand zurücksetzen, neu einreihen. */
internal suspend fun repairBlock(ctx: Context, videoId: String, song: Song) {
    // Drop queued copies first so the song is enqueued only once.
    DownloadManager.queue.removeAll { it.youtubeVideoId == videoId }
    DownloadManager.deleteAudioFiles(ctx, videoId)
    DownloadManager._state.value = DownloadManager._state.value.copy(
        statuses = DownloadManager._state.value.statuses - videoId,
        songs = DownloadManager._state.value.songs.filter { it.videoId != videoId }
    )
    // The index is saved without this song before it is enqueued again.
    DownloadManager.saveIndex(ctx)
    DownloadManager.enqueue(listOf(song))
}
