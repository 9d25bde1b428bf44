package app.solrelio.data

import java.io.File
import java.util.concurrent.atomic.AtomicLong

// Segment i of six equal byte ranges; the last segment runs to the end of the file.
suspend fun downloadSegmentTask(i: Int, total: Long, url: String, tmp: File, written: AtomicLong, lastTick: AtomicLong, videoId: String, reportProgress: (AtomicLong, String, AtomicLong, Long) -> Unit) { val start = (total * i) / DownloadManager.SEGMENTS; val end = if (i == DownloadManager.SEGMENTS - 1) total else (total * (i + 1)) / DownloadManager.SEGMENTS; DownloadManager.downloadSegment(url, tmp, start, end - 1, written) { reportProgress(lastTick, videoId, written, total) } }
