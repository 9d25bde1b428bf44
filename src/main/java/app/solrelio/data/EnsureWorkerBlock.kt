package app.solrelio.data

import android.content.Context

/** Arbeitet die Queue seriell ab, bis sie leer ist. */
internal suspend fun ensureWorkerBlock(ctx: Context) {
    // The queue is rechecked each pass, so songs added mid-download also run.
    while (DownloadManager.queue.isNotEmpty()) {
        val song = DownloadManager.queue.removeFirst()
        DownloadManager.downloadOne(ctx, song)
    }
}
