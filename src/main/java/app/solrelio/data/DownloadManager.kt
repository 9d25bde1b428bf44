package app.solrelio.data

import android.content.Context
import app.solrelio.data.local.LocalYouTube
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * On-device audio downloads.
 *
 * The stream URL is resolved locally via [LocalYouTube] and the audio is
 * downloaded into app-private storage.
 *
 * Files live in filesDir/downloads/ and are mapped videoId → song via an index.json.
 */
object DownloadManager {

    /**
     * codec is "" for index entries written without one, because loadIndex uses optString.
     */
    data class DownloadedSong(
        val videoId: String,
        val title: String,
        val artist: String,
        val thumbnail: String,
        val sizeBytes: Long,
        val addedAt: Long,
        val codec: String = ""    // e.g. "Opus", "AAC", "MP3"
    ) {
        fun toSong(): Song = Song(
            youtubeVideoId = videoId, title = title, artist = artist,
            thumbnail = thumbnail
        )
    }

    sealed interface Status {
        data class Progress(val fraction: Float, val indeterminate: Boolean = false) : Status
        data object Done : Status
        data class Failed(val reason: String, val songTitle: String) : Status
        data object Pending : Status
    }

    data class State(
        val statuses: Map<String, Status> = emptyMap(),   // videoId → Status
        val songs: List<DownloadedSong> = emptyList()
    ) {
        /**
         * Counts queued and running downloads. Failed and Done entries are excluded.
         */
        val downloadingCount: Int get() = statuses.values.count { it is Status.Progress || it is Status.Pending }
        val totalBytes: Long get() = songs.sumOf { it.sizeBytes }
    }

    internal val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val queue = ConcurrentLinkedDeque<Song>()
    private var worker: Job? = null
    internal var appContext: Context? = null

    fun init(context: Context) {
        // Once per process: an Activity created again (rotation, reopening) must neither delete the
        // .tmp files of running downloads nor replace their statuses with the index.
        if (appContext != null) return
        appContext = context.applicationContext
        scope.launch { initBlock(context) }
        // Both loaders read appContext, so it must be set first.
        loadOfflinePlaylists()
        loadIndex()
    }

    internal val AUDIO_EXTS = listOf("m4a", "webm", "opus", "mp3")

    internal fun dir(context: Context): File = File(context.filesDir, "downloads").apply { mkdirs() }
    private fun indexFile(context: Context): File = File(dir(context), "index.json")

    /**
     * Based on status alone: only a Done status counts, whether or not the file still exists.
     */
    fun isDownloaded(videoId: String): Boolean = _state.value.statuses[videoId] is Status.Done
    fun statusOf(videoId: String): Status? = _state.value.statuses[videoId]

    /** The local file for local playback (any supported extension),
     *  or null if not downloaded. */
    fun fileFor(videoId: String): File? {
        val ctx = appContext ?: return null
        if (!isDownloaded(videoId)) return null
        for (ext in AUDIO_EXTS) {
            val f = File(dir(ctx), "$videoId.$ext")
            if (f.exists()) return f
        }
        return null
    }

    /** Removes all audio formats of a song. */
    internal fun deleteAudioFiles(ctx: Context, videoId: String) {
        for (ext in AUDIO_EXTS) File(dir(ctx), "$videoId.$ext").delete()
    }

    fun songFor(videoId: String): DownloadedSong? = _state.value.songs.find { it.videoId == videoId }

    // ── Offline playlists (metadata and song lists, stored locally) ──
    data class OfflinePlaylist(
        val playlistId: String,
        val name: String,
        val cover: String?,
        val songs: List<Song>,
        val savedAt: Long
    )

    internal val offlinePlaylists = ConcurrentHashMap<String, OfflinePlaylist>()   // playlistId → playlist

    fun offlinePlaylist(playlistId: String): OfflinePlaylist? = offlinePlaylists[playlistId]
    fun offlinePlaylistsList(): List<OfflinePlaylist> = offlinePlaylists.values.sortedByDescending { it.savedAt }

    fun saveOfflinePlaylist(playlistId: String, name: String, cover: String?, songs: List<Song>) {
        val ctx = appContext ?: return
        offlinePlaylists[playlistId] = OfflinePlaylist(playlistId, name, cover, songs, System.currentTimeMillis())
        scope.launch { saveOfflinePlaylists(ctx) }
    }

    fun deleteOfflinePlaylist(playlistId: String) {
        val ctx = appContext ?: return
        offlinePlaylists.remove(playlistId)
        scope.launch { saveOfflinePlaylists(ctx) }
    }

    internal fun offlinePlaylistsFile(context: Context): File = File(dir(context), "playlists.json")

    // Saves run on IO threads side by side: one at a time, so the last one writes the newest map.
    @Synchronized
    internal fun saveOfflinePlaylists(ctx: Context) {
        val arr = JSONArray()
        offlinePlaylists.values.forEach { p ->
            val songs = JSONArray()
            p.songs.forEach { s ->
                songs.put(JSONObject().put("videoId", s.youtubeVideoId).put("title", s.title)
                    .put("artist", s.artist).put("thumbnail", s.thumbnail).put("duration", s.durationSec))
            }
            arr.put(JSONObject().put("playlistId", p.playlistId).put("name", p.name)
                .put("cover", p.cover ?: "").put("savedAt", p.savedAt).put("songs", songs))
        }
        runCatching {
            FileOutputStream(offlinePlaylistsFile(ctx)).use { it.write(arr.toString().toByteArray(Charsets.UTF_8)) }
        }
    }

    private fun loadOfflinePlaylists() {
        val ctx = appContext ?: return
        val f = offlinePlaylistsFile(ctx)
        if (!f.exists()) return
        runCatching {
            val arr = JSONArray(f.readText())
            // Cleared only after the top-level array parses. Entries read before a malformed one
            // stay in the map, and the error is swallowed.
            offlinePlaylists.clear()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val songsArr = o.getJSONArray("songs")
                val songs = (0 until songsArr.length()).map { j ->
                    val s = songsArr.getJSONObject(j)
                    Song(youtubeVideoId = s.getString("videoId"), title = s.getString("title"),
                        artist = s.getString("artist"), thumbnail = s.getString("thumbnail"),
                        duration = s.optLong("duration"))
                }
                val pid = o.getString("playlistId")
                offlinePlaylists[pid] = OfflinePlaylist(pid, o.getString("name"), o.optString("cover").takeIf { it.isNotEmpty() }, songs, o.optLong("savedAt"))
            }
        }
    }

    /** Downloads multiple songs one after the other. Already done/running ones are skipped. */
    fun enqueue(songs: List<Song>) {
        val ctx = appContext ?: return
        // Failed or unknown songs are queued again. Done, Progress and Pending ones are skipped.
        val toQueue = songs.filter {
            val s = _state.value.statuses[it.youtubeVideoId]
            s !is Status.Done && s !is Status.Progress && s !is Status.Pending
        }
        if (toQueue.isEmpty()) return
        queue.addAll(toQueue)
        _state.update { st ->
            st.copy(statuses = st.statuses + toQueue.associate { it.youtubeVideoId to Status.Pending })
        }
        ensureWorker(ctx)
    }

    /** Removes a song from the queue and drops its status. */
    fun cancel(videoId: String) {
        // Only songs still waiting in the queue are removed.
        queue.removeAll { it.youtubeVideoId == videoId }
        _state.update { st -> st.copy(statuses = st.statuses - videoId) }
    }

    fun delete(videoId: String) {
        val ctx = appContext ?: return
        scope.launch { deleteCoroutine(ctx, videoId) }
    }

    /** Downloads an already downloaded song again. */
    fun repair(videoId: String) {
        val ctx = appContext ?: return
        val song = songFor(videoId)?.toSong() ?: return
        scope.launch {
            // Repair bypasses the queue and runs in its own coroutine alongside the worker.
            _state.update { it.copy(statuses = it.statuses + (videoId to Status.Progress(0f, true))) }
            downloadOne(ctx, song)
        }
    }

    fun deleteAll() {
        val ctx = appContext ?: return
        scope.launch { deleteAllCoroutine(ctx) }
    }

    // ── Worker ─────────────────────────────────────────────────────────────

    private fun ensureWorker(ctx: Context): Unit = synchronized(queue) {
        // One worker drains the queue. Songs enqueued while it is active are picked up by the same
        // loop.
        if (worker?.isActive == true) return
        worker = scope.launch {
            while (true) {
                // The worker ends when the queue is empty, and the next enqueue starts a new one:
                // under the lock, so no enqueue counts on a worker that has just found it empty.
                val next = synchronized(queue) { queue.pollFirst() ?: run { worker = null; null } } ?: break
                downloadOne(ctx, next)
            }
        }
    }

    internal suspend fun downloadOne(ctx: Context, song: Song) {
        val videoId = song.youtubeVideoId
        _state.update { it.copy(statuses = it.statuses + (videoId to Status.Progress(0f, true))) }
        var lastErr: Exception? = null
        val attempts = 2
        for (attempt in 1..attempts) {
            try {
                downloadAttempt(ctx, song, videoId)
                return
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                lastErr = e
                // The only pause is 2,500 ms before the second attempt. The final failure falls
                // through without delay.
                if (attempt < attempts) { delay(attempt * 2500L); continue }
            }
        }
        // Clears partial files of every extension, plus the extensionless temp name, before
        // reporting failure.
        AUDIO_EXTS.forEach { File(dir(ctx), "$videoId.$it.tmp").delete() }
        File(dir(ctx), "$videoId.tmp").delete()
        _state.update { st ->
            st.copy(statuses = st.statuses + (videoId to Status.Failed(lastErr?.message ?: "Fehler", song.title)))
        }
    }

    private suspend fun downloadAttempt(ctx: Context, song: Song, videoId: String) {
        val stream = LocalYouTube.resolveStream(videoId, true)

        val ext = extForMime(stream.mimeType)
        val codec = codecForMime(stream.mimeType, ext)
        // Only temp files of other extensions are removed. A same-extension temp file is kept so
        // downloadSingle can resume from its length.
        AUDIO_EXTS.forEach { if (it != ext) File(dir(ctx), "$videoId.$it.tmp").delete() }
        File(dir(ctx), "$videoId.tmp").delete()

        val tmp = File(dir(ctx), "$videoId.$ext.tmp")
        val target = File(dir(ctx), "$videoId.$ext")

        performDownload(song, tmp, stream.url, stream.contentLength)

        // Zu kleine Dateien gelten als abgebrochener Download.
        val size = tmp.length()
        // Below 32 KiB (32,768 bytes) the result is treated as an aborted download and the attempt
        // fails.
        if (size < MIN_AUDIO_BYTES) {
            tmp.delete()
            throw IOException("Download unvollständig (nur ${size / 1024} KB) – erneut versuchen")
        }

        // Other extensions are removed after the rename because fileFor returns the first existing
        // file in AUDIO_EXTS order. A leftover older file could otherwise shadow the new one.
        tmp.renameTo(target)
        AUDIO_EXTS.forEach { if (it != ext) File(dir(ctx), "$videoId.$it").delete() }

        // Any earlier entry for this videoId (for example from repair) is replaced, and the list
        // is kept newest first.
        _state.update { st ->
            val songs = st.songs.filter { it.videoId != videoId } +
                DownloadedSong(videoId, song.title, song.artist, song.thumbnail, target.length(),
                    System.currentTimeMillis(), codec)
            st.copy(
                statuses = st.statuses + (videoId to Status.Done),
                songs = songs.sortedByDescending { it.addedAt }
            )
        }
        saveIndex(ctx)
    }

    /** Picks a file extension matching the stream's mime type. */
    private fun extForMime(mime: String): String = when {
        // Checks run in order, so "audio/webm; codecs=opus" maps to webm, not opus.
        mime.contains("webm") -> "webm"
        mime.contains("ogg") || mime.contains("opus") -> "opus"
        else -> "m4a"   // audio/mp4 (AAC)
    }

    /** Codec label from the stream mime. */
    private fun codecForMime(mime: String, ext: String): String = when {
        // Matching is case-insensitive and uses the codecs parameter when present. "audio/mp4;
        // codecs=mp4a.40.2" yields AAC.
        mime.contains("opus", true) -> "Opus"
        mime.contains("mp4a", true) -> "AAC"
        mime.contains("mpeg", true) || ext == "mp3" -> "MP3"
        else -> ext.uppercase()
    }

    /** Decides the download path: segmented in parallel when the size is known and
     *  large enough, otherwise a plain single stream. If the server ignores Range
     *  (HTTP 200), it falls back to the single stream. */
    private suspend fun performDownload(song: Song, tmp: File, url: String, totalBytes: Long?) {
        // Unknown length or less than 256 KiB (262,144 bytes) always takes the single stream.
        if (totalBytes == null || totalBytes < MIN_SEGMENTED_BYTES) {
            downloadSingle(song, tmp, url)
            return
        }
        try {
            downloadSegmented(song, tmp, url, totalBytes)
        } catch (f: FallbackToSingleStream) {
            // Must delete the pre-allocated file first: it already has the full length, so
            // downloadSingle would otherwise resume from offset total and request a range past the
            // end.
            tmp.delete()
            downloadSingle(song, tmp, url)
        }
    }

    /**
     * Downloads [url] to [tmp] in [SEGMENTS] parallel Range requests (pre-allocated
     * file, positioned writes). Each segment tries up to 3 times. On a 200 response
     * (= server ignores Range) it throws [FallbackToSingleStream]; 403/416 as well as
     * other I/O errors stay normal exceptions → the outer retry in downloadOne starts over.
     */
    private suspend fun downloadSegmented(song: Song, tmp: File, url: String, total: Long) =
        coroutineScope {
            val videoId = song.youtubeVideoId
            tmp.delete()
            // Setting the length up front lets each segment seek to its own offset and write
            // independently of the others.
            RandomAccessFile(tmp, "rw").use { it.setLength(total) }   // pre-allocated, positioned writes follow

            val written = AtomicLong(0L)
            var lastReport = 0L
            fun report() {
                val now = System.currentTimeMillis()
                // Progress updates from all segments are limited to one every 200 ms.
                if (now - lastReport < 200L) return
                lastReport = now
                val w = written.get()
                // written also counts bytes from failed segment attempts that are later rewritten,
                // so it can exceed total. The fraction is clamped to 1.
                val frac = (w.toDouble() / total.toDouble()).toFloat().coerceIn(0f, 1f)
                _state.update { st ->
                    st.copy(statuses = st.statuses + (videoId to Status.Progress(frac, false)))
                }
            }

            val segSize = total / SEGMENTS
            (0 until SEGMENTS).map { i ->
                val start = i * segSize
                // Example: total 1,000,003 gives segSize 166,667. Segment 0 is 0..166,666, and the
                // last is 833,335..1,000,002, taking the 1-byte remainder.
                val end = if (i == SEGMENTS - 1) total - 1 else (i + 1) * segSize - 1
                async(Dispatchers.IO) {
                    downloadSegment(url, tmp, start, end, written) { report() }
                }
            }.awaitAll()

            report()

            // The number of bytes written must match exactly; otherwise downloadOne retries.
            val actual = tmp.length()
            if (actual != total) {
                tmp.delete()
                throw IOException("Download unvollständig (nur ${actual / 1024} von ${total / 1024} KB)")
            }
            if (!looksLikeAudio(tmp)) {
                tmp.delete()
                throw IOException("Datei ist kein Audio (unvollständiger Download)")
            }
        }

    /** Downloads one segment (byte range start..end inclusive) into [tmp]
     *  at offset [start], up to 3 attempts, counting bytes in [written]. */
    internal fun downloadSegment(
        url: String, tmp: File, start: Long, end: Long, written: AtomicLong, report: () -> Unit
    ) {
        var lastErr: IOException? = null
        repeat(3) { attempt ->
            try {
                val req = Request.Builder().url(url)
                    .header("User-Agent", "com.google.android.youtube/20.10.38 (Linux; U; Android 14)")
                    .header("Range", "bytes=$start-$end")
                    .build()
                Api.client.newCall(req).execute().use { resp ->
                    if (resp.code == 200) throw FallbackToSingleStream()
                    if (resp.code == 416) throw IOException("Download fehlgeschlagen (HTTP 416)")
                    if (!resp.isSuccessful) throw IOException("Download fehlgeschlagen (HTTP ${resp.code})")
                    val body = resp.body ?: throw IOException("Download fehlgeschlagen (leere Antwort)")
                    RandomAccessFile(tmp, "rw").use { raf ->
                        raf.seek(start)
                        var pos = start
                        body.byteStream().use { input ->
                            val buf = ByteArray(64 * 1024)
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                raf.write(buf, 0, n)
                                pos += n
                                written.addAndGet(n.toLong())
                                report()
                            }
                        }
                        // Ranges are inclusive, so a complete segment ends with pos == end + 1.
                        // For 0..166,666 that is 166,667 bytes.
                        if (pos != end + 1) {
                            throw IOException("Segment unvollständig ($start-$end)")
                        }
                    }
                }
                return
            } catch (f: FallbackToSingleStream) {
                throw f
            } catch (ce: kotlinx.coroutines.CancellationException) {
                throw ce
            } catch (e: IOException) {
                lastErr = e
                // 403/416 are not retried here; downloadOne's retry takes over.
                val msg = e.message ?: ""
                // 403 and 416 are recognised only by message text, so the "HTTP ${code}" wording
                // above must stay in this form.
                if (msg.contains("HTTP 403") || msg.contains("HTTP 416")) throw e
                try {
                    // Backoff is 800, 1,600 and 2,400 ms for attempts 0 to 2. It blocks the thread
                    // instead of suspending.
                    Thread.sleep((attempt + 1) * 800L)
                } catch (ie: InterruptedException) {
                    // interrupted backoff: continue with the next attempt
                }
            }
        }
        throw lastErr ?: IOException("Segment-Download fehlgeschlagen")
    }

    /** Markiert eine Range-Antwort (HTTP 200 statt 206) als "Server kann keine Parts" —
     *  performDownload fängt das und fällt zurück auf einen ganz normalen Single-Download. */
    internal class FallbackToSingleStream : IOException("Server ohne Range-Support")

    /** Classic sequential download, resumable via HTTP Range: if tmp already holds
     *  partial bytes, we resume at that offset (server must answer 206). Downloads of
     *  unknown size or below [MIN_SEGMENTED_BYTES], and fallbacks, land here. */
    private fun downloadSingle(song: Song, tmp: File, url: String) {
        val videoId = song.youtubeVideoId
        val resumeFrom = if (tmp.exists()) tmp.length() else 0L

        val reqBuilder = Request.Builder().url(url)
            .header("User-Agent", "com.google.android.youtube/20.10.38 (Linux; U; Android 14)")
        if (resumeFrom > 0) reqBuilder.header("Range", "bytes=$resumeFrom-")
        Api.client.newCall(reqBuilder.build()).execute().use { resp ->
            if (resp.code == 416) {
                // Ungültige Range: Teildatei verwerfen, der Retry in downloadOne startet frisch.
                tmp.delete()
                throw IOException("Download abgebrochen (Bitte erneut versuchen)")
            }
            if (!resp.isSuccessful) throw IOException("Download fehlgeschlagen (HTTP ${resp.code})")
            val body = resp.body ?: throw IOException("Download fehlgeschlagen (leere Antwort)")
            // Only a 206 to a resume request appends. A 200 restarts at byte 0, and
            // FileOutputStream without append truncates tmp.
            val appending = resp.code == 206 && resumeFrom > 0   // 206 = resumed
            // Example: resuming at 500,000 with a 206 body of 1,500,000 gives total 2,000,000.
            val total = (if (appending) resumeFrom else 0L) + body.contentLength()
            var downloaded = if (appending) resumeFrom else 0L
            var lastReport = 0L
            body.byteStream().use { input ->
                FileOutputStream(tmp, appending).use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        downloaded += n
                        val now = System.currentTimeMillis()
                        if (now - lastReport < 200) continue
                        lastReport = now
                        // contentLength() is -1 when unknown. Without a positive total, progress
                        // is reported as indeterminate.
                        if (total > 0) {
                            val frac = (downloaded.toDouble() / total.toDouble()).toFloat()
                            _state.update { st ->
                                st.copy(statuses = st.statuses + (videoId to Status.Progress(frac.coerceIn(0f, 1f), false)))
                            }
                        } else {
                            _state.update { st ->
                                st.copy(statuses = st.statuses + (videoId to Status.Progress(0f, true)))
                            }
                        }
                    }
                }
            }
            // Magic-Bytes-Check: Antworten, die kein Audio sind, verwerfen.
            if (!looksLikeAudio(tmp)) {
                tmp.delete()
                throw IOException("Datei ist kein Audio (unvollständiger Download)")
            }
        }
    }

    /** Untere Grenze für eine vollständige Audiodatei; darunter gilt der Download
     *  als abgebrochen. */
    private const val MIN_AUDIO_BYTES = 32 * 1024L

    /** Ab dieser Download-Größe wird [downloadSegmented] genutzt; darunter reicht der Single-Stream. */
    private const val MIN_SEGMENTED_BYTES = 256 * 1024L

    /** Anzahl paralleler Segmente im [downloadSegmented]-Pfad. */
    internal const val SEGMENTS = 6

    /** Erkennt OGG (.opus), ID3/MP3-Frame, Matroska/WEBM, MP4/M4A — sonst "kein Audio". */
    internal fun looksLikeAudio(f: File): Boolean {
        val size = f.length()
        // At least 8 bytes are needed to test the MP4 marker at offsets 4..7. Files shorter than
        // 12 bytes leave the rest of buf zero.
        if (size < 8) return false
        return runCatching {
            val buf = ByteArray(12)
            FileInputStream(f).use { input ->
                var off = 0
                while (off < buf.size) {
                    val n = input.read(buf, off, buf.size - off)
                    if (n < 0) break
                    off += n
                }
            }
            val ogg = buf[0] == 'O'.code.toByte() && buf[1] == 'g'.code.toByte() &&
                buf[2] == 'g'.code.toByte() && buf[3] == 'S'.code.toByte()
            val id3 = buf[0] == 'I'.code.toByte() && buf[1] == 'D'.code.toByte() && buf[2] == '3'.code.toByte()
            // MPEG audio frame sync: 0xFF followed by a byte whose top three bits are set.
            val mpegFrame = buf[0] == 0xFF.toByte() && (buf[1].toInt() and 0xE0) == 0xE0
            // MP4/M4A files carry the "ftyp" box type at offset 4.
            val mp4 = buf[4] == 'f'.code.toByte() && buf[5] == 't'.code.toByte() && buf[6] == 'y'.code.toByte() && buf[7] == 'p'.code.toByte()
            // EBML header magic shared by Matroska and WebM.
            val wbm = buf[0] == 0x1A.toByte() && buf[1] == 0x45.toByte() && buf[2] == 0xDF.toByte() && buf[3] == 0xA3.toByte()
            ogg || id3 || mpegFrame || mp4 || wbm
        }.getOrDefault(false)
    }

    // Like saveOfflinePlaylists: the worker, repair and deletes save side by side.
    @Synchronized
    internal fun saveIndex(ctx: Context) {
        val arr = JSONArray()
        _state.value.songs.forEach { s ->
            arr.put(JSONObject().apply {
                put("videoId", s.videoId); put("title", s.title); put("artist", s.artist)
                put("thumbnail", s.thumbnail); put("sizeBytes", s.sizeBytes); put("codec", s.codec)
                put("addedAt", s.addedAt)
            })
        }
        runCatching {
            FileOutputStream(indexFile(ctx)).use { it.write(arr.toString().toByteArray()) }
        }
    }

    private fun loadIndex() {
        val ctx = appContext ?: return
        val f = indexFile(ctx)
        if (!f.exists()) return
        runCatching {
            val arr = JSONArray(f.readText())
            val songs = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                DownloadedSong(
                    o.getString("videoId"), o.getString("title"), o.getString("artist"),
                    o.getString("thumbnail"), o.optLong("sizeBytes"), o.optLong("addedAt"),
                    o.optString("codec")
                )
            }.filter { s -> AUDIO_EXTS.any { File(dir(ctx), "${s.videoId}.$it").exists() } }
            val statuses = songs.associate { it.videoId to Status.Done }
            _state.value = State(statuses, songs.sortedByDescending { it.addedAt })
        }
    }
}
