/*
 * Fetches a file of known size in parallel IO segments into a preallocated temp file and publishes
 * progress to the DownloadManager state. reportProgress throttles those updates. Failures, or a
 * result that is not audio, delete the temp file.
 */
package app.solrelio.data

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.update

/** Lädt die Datei in 6 parallelen Segmenten herunter. */
internal suspend fun CoroutineScope.downloadSegmentedBlock(
    song: Song,
    tmp: File,
    total: Long,
    url: String
) {
    val videoId = song.youtubeVideoId
    // Presizes the file to total bytes before any segment task opens it.
    RandomAccessFile(tmp, "rw").use { it.setLength(total) }
    val written = AtomicLong(0)
    // Shared by all segment tasks; lastTick holds the time of the last published progress update.
    val lastTick = AtomicLong(0L)

    DownloadManager._state.update { st -> st.copy(
        statuses = st.statuses +
            (videoId to DownloadManager.Status.Progress(0f))
    ) }

    try {
        val jobs = (0 until DownloadManager.SEGMENTS).map { i ->
            async(Dispatchers.IO) { downloadSegmentTask(i, total, url, tmp, written, lastTick, videoId, ::reportProgress) }
        }
        jobs.awaitAll()
    } catch (e: CancellationException) {
        throw e
    } catch (e: DownloadManager.FallbackToSingleStream) {
        tmp.delete(); throw e
    } catch (e: Exception) {
        tmp.delete(); throw e
    }

    DownloadManager._state.update { st -> st.copy(
        statuses = st.statuses +
            (videoId to DownloadManager.Status.Progress(1f))
    ) }

    // A length mismatch, such as 900 bytes of a 1000-byte total, fails this check.
    if (tmp.length() != total || !DownloadManager.looksLikeAudio(tmp)) {
        tmp.delete()
        throw IOException("Datei ist kein Audio (unvollständiger Download)")
    }
}

internal fun reportProgress(lastTick: AtomicLong, videoId: String, written: AtomicLong, total: Long) {
    val now = System.currentTimeMillis()
    val prev = lastTick.get()
    // compareAndSet lets only one concurrent caller publish per 200 ms window.
    if (now - prev >= 200L && lastTick.compareAndSet(prev, now)) {
        DownloadManager._state.update { st -> st.copy(
            statuses = st.statuses +
                (videoId to DownloadManager.Status.Progress(
                    (written.get().toFloat() / total.toFloat()).coerceIn(0f, 1f)
                ))
        ) }
    }
}
