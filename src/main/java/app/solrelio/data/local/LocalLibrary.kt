/*
 * Keeps liked songs, play history and local playlists in memory as state flows, and mirrors each
 * of them to a JSON file in a "library" folder under the app's files directory. init must run
 * first, because it sets that folder and starts the first load in the background. Every reader and
 * mutator goes through ensureLoaded or ensureLoadedLocked, so the files are read once. Each
 * mutation runs on IO under one mutex: it builds a new immutable list, publishes it to the flows,
 * then rewrites the whole file through a temp-file rename. Playlist changes also republish
 * summaries derived from the details, and read or write errors are swallowed.
 */
package app.solrelio.data.local

import android.content.Context
import app.solrelio.data.PlaylistDetail
import app.solrelio.data.PlaylistSummary
import app.solrelio.data.Song
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object LocalLibrary {
    /**
     * Cap on history length. recordPlay moves the played song to the front and then keeps the
     * first 50, so adding a new song to a full history drops the oldest one.
     */
    internal const val MAX_RECENT = 50

    /**
     * The SupervisorJob keeps one failed launch from cancelling the scope. Only init launches work
     * here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guards the loaded flag, every flow update and every file write. Mutex is not reentrant, so
     * code already inside withLock must call ensureLoadedLocked, not ensureLoaded.
     */
    internal val mutex = Mutex()
    /**
     * Set only by ensureLoadedLocked and never cleared, so the files are read at most once per
     * process.
     */
    internal var loaded = false
    /**
     * Stays null until init runs; file() throws before that.
     */
    private var dir: File? = null

    internal val _liked = MutableStateFlow<List<Song>>(emptyList())
    val likedFlow: StateFlow<List<Song>> = _liked.asStateFlow()
    /**
     * Set of liked video ids, recomputed from _liked after every change so membership checks don't
     * scan the list.
     */
    internal val _likedIds = MutableStateFlow<Set<String>>(emptySet())
    val likedIdsFlow: StateFlow<Set<String>> = _likedIds.asStateFlow()
    internal val _playlists = MutableStateFlow<List<PlaylistDetail>>(emptyList())
    val playlistsFlow: StateFlow<List<PlaylistDetail>> = _playlists.asStateFlow()
    /** Playlists nur mit Metadaten, ohne Songliste. */
    internal val _summaries = MutableStateFlow<List<PlaylistSummary>>(emptyList())
    val summariesFlow: StateFlow<List<PlaylistSummary>> = _summaries.asStateFlow()
    internal val _recent = MutableStateFlow<List<Song>>(emptyList())
    val recentFlow: StateFlow<List<Song>> = _recent.asStateFlow()

    fun init(context: Context) {
        dir = File(context.filesDir, "library").apply { mkdirs() }
        // Loading runs asynchronously. A caller that needs data earlier waits in ensureLoaded on
        // the same mutex. Migration runs inside the same lock after loading, so it sees the loaded
        // playlists.
        scope.launch { mutex.withLock { ensureLoadedLocked(); migrateLegacySnapshots() } }
    }

    /**
     * Throws IllegalStateException when init has not set dir.
     */
    private fun file(name: String) = File(dir ?: error("LocalLibrary.init fehlt"), name)

    /**
     * Switches to IO because the first call may read files. Later calls only take the lock and
     * return.
     */
    suspend fun ensureLoaded() {
        withContext(Dispatchers.IO) { mutex.withLock { ensureLoadedLocked() } }
    }

    /**
     * The flow value is read after the lock is released, so it reflects the state at that moment.
     */
    suspend fun likedSnapshot(): List<Song> { ensureLoaded(); return _liked.value }
    suspend fun recentSnapshot(): List<Song> { ensureLoaded(); return _recent.value }
    suspend fun summaries(): List<PlaylistSummary> { ensureLoaded(); return _summaries.value }

    // ---------- Likes ----------

    suspend fun setLiked(song: Song, liked: Boolean): Boolean = withContext(Dispatchers.IO) {
        // With liked=true the song goes to the front and any older entry with the same id is
        // removed, e.g. [A,B] plus B gives [B,A]. With false, every entry with that id is removed.
        // Returns the requested state, not whether anything changed.
        mutex.withLock {
            ensureLoadedLocked()
            val current = _liked.value
            val next = if (liked) {
                listOf(song) + current.filter { it.youtubeVideoId != song.youtubeVideoId }
            } else current.filter { it.youtubeVideoId != song.youtubeVideoId }
            _liked.value = next
            _likedIds.value = next.map { it.youtubeVideoId }.toSet()
            writeSongs("liked.json", next)
            liked
        }
    }

    suspend fun toggleLike(song: Song): Boolean = withContext(Dispatchers.IO) {
        mutex.withLock {
            ensureLoadedLocked()
            // Decides from the id set and returns the new state: true when the song was added.
            val already = _likedIds.value.contains(song.youtubeVideoId)
            val current = _liked.value
            val next = if (already) {
                current.filter { it.youtubeVideoId != song.youtubeVideoId }
            } else {
                listOf(song) + current.filter { it.youtubeVideoId != song.youtubeVideoId }
            }
            _liked.value = next
            _likedIds.value = next.map { it.youtubeVideoId }.toSet()
            writeSongs("liked.json", next)
            !already
        }
    }

    suspend fun removeLiked(videoId: String) = withContext(Dispatchers.IO) {
        mutex.withLock {
            ensureLoadedLocked()
            // An id that isn't present leaves the list unchanged, but the file is still rewritten.
            val next = _liked.value.filter { it.youtubeVideoId != videoId }
            _liked.value = next
            _likedIds.value = next.map { it.youtubeVideoId }.toSet()
            writeSongs("liked.json", next)
        }
    }

    // ---------- Verlauf ----------

    suspend fun recordPlay(song: Song) = withContext(Dispatchers.IO) {
        mutex.withLock {
            ensureLoadedLocked()
            // Example: history [A,B,C], play B, gives [B,A,C]. A new song on a full 50-entry list
            // pushes the last entry out.
            val next = (listOf(song) + _recent.value.filter { it.youtubeVideoId != song.youtubeVideoId }).take(MAX_RECENT)
            _recent.value = next
            writeSongs("recent.json", next)
        }
    }

    // ---------- Playlists (lokal) ----------

    suspend fun createPlaylist(name: String, visibility: String, songs: List<Song>): PlaylistDetail = withContext(Dispatchers.IO) {
        mutex.withLock {
            ensureLoadedLocked()
            // The id is a random UUID, and the cover is the first song's thumbnail, or null for an
            // empty song list. The new playlist is placed first.
            val pl = PlaylistDetail(
                id = UUID.randomUUID().toString(), name = name,
                cover = songs.firstOrNull()?.thumbnail,
                visibility = visibility, songCount = songs.size, songs = songs,
            )
            val next = listOf(pl) + _playlists.value
            _playlists.value = next
            _summaries.value = next.map { it.toSummary() }
            writePlaylists(next)
            pl
        }
    }

    /**
     * ensureLoaded switches to IO itself. The lookup runs outside the lock.
     */
    suspend fun getPlaylist(id: String): PlaylistDetail? {
        ensureLoaded()
        return _playlists.value.firstOrNull { it.id == id }
    }

    suspend fun updatePlaylist(id: String, name: String?, visibility: String?) =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                ensureLoadedLocked()
                // Only the playlist with the matching id changes. The name is trimmed, and a null,
                // empty or whitespace-only name keeps the old one. A null visibility keeps the old
                // value. An unknown id changes nothing, but the file is still written.
                _playlists.value = _playlists.value.map { pl ->
                    if (pl.id != id) return@map pl
                    pl.copy(
                        name = name?.trim()?.takeIf { it.isNotEmpty() } ?: pl.name,
                        visibility = visibility ?: pl.visibility
                    )
                }
                _summaries.value = _playlists.value.map { it.toSummary() }
                writePlaylists(_playlists.value)
            }
        }

    suspend fun deletePlaylist(id: String) = withContext(Dispatchers.IO) {
        mutex.withLock {
            ensureLoadedLocked()
            val next = _playlists.value.filterNot { it.id == id }
            // An unchanged size means no playlist had this id, so it returns before publishing or
            // writing. return@withContext also leaves the locked block.
            if (next.size == _playlists.value.size) return@withContext
            _playlists.value = next
            _summaries.value = next.map { it.toSummary() }
            writePlaylists(next)
        }
    }

    suspend fun addSong(playlistId: String, song: Song) = withContext(Dispatchers.IO) {
        mutex.withLock {
            ensureLoadedLocked()
            val next = _playlists.value.map {
                // A song whose id is already in the playlist is not added again. The file is
                // rewritten either way.
                if (it.id == playlistId && it.songs.none { s -> s.youtubeVideoId == song.youtubeVideoId })
                    it.copy(songs = it.songs + song, songCount = it.songCount + 1)
                else it
            }
            _playlists.value = next
            _summaries.value = next.map { it.toSummary() }
            writePlaylists(next)
        }
    }

    suspend fun removeSong(playlistId: String, videoId: String) = withContext(Dispatchers.IO) {
        mutex.withLock {
            ensureLoadedLocked()
            val next = _playlists.value.map {
                if (it.id == playlistId)
                    // songCount drops by one but not below 0. Summaries take their count from
                    // songs.size instead.
                    it.copy(songs = it.songs.filter { s -> s.youtubeVideoId != videoId }, songCount = (it.songCount - 1).coerceAtLeast(0))
                else it
            }
            _playlists.value = next
            _summaries.value = next.map { it.toSummary() }
            writePlaylists(next)
        }
    }

    // ---------- Persistenz ----------

    internal fun ensureLoadedLocked() {
        // The caller must hold the mutex. Missing or unreadable files give empty lists.
        if (loaded) return
        _liked.value = readSongs("liked.json")
        _likedIds.value = _liked.value.map { it.youtubeVideoId }.toSet()
        _playlists.value = readPlaylists()
        _summaries.value = _playlists.value.map { it.toSummary() }
        _recent.value = readSongs("recent.json")
        loaded = true
    }

    private fun atomicWrite(target: File, content: String) {
        // Writes a sibling ".tmp" file first and then renames it over the target, so the target is
        // replaced whole rather than written piece by piece.
        val tmp = File(target.parent, target.name + ".tmp")
        tmp.writeText(content)
        if (!tmp.renameTo(target)) {
            // Falls renameTo scheitert: Ziel loeschen und erneut umbenennen.
            target.delete()
            tmp.renameTo(target)
        }
    }

    /**
     * A null duration is stored as 0 and a null channelId as "". songFromJson turns both back into
     * null.
     */
    private fun songToJson(s: Song): JSONObject = JSONObject()
        .put("videoId", s.youtubeVideoId)
        .put("title", s.title)
        .put("artist", s.artist)
        .put("thumbnail", s.thumbnail)
        .put("duration", s.duration ?: 0L)
        .put("channelId", s.channelId ?: "")

    /**
     * Falls back to the key "youtubeVideoId" when "videoId" is missing or empty. Entries without
     * any id are dropped, and title and artist get defaults.
     */
    private fun songFromJson(o: JSONObject?): Song? {
        if (o == null) return null
        val vid = o.optString("videoId").ifEmpty { o.optString("youtubeVideoId") }
        if (vid.isEmpty()) return null
        return Song(
            youtubeVideoId = vid,
            title = o.optString("title", "Ohne Titel"),
            artist = o.optString("artist", "Unbekannt"),
            thumbnail = o.optString("thumbnail"),
            duration = o.optLong("duration").takeIf { it > 0 },
            channelId = o.optString("channelId").takeIf { it.isNotEmpty() },
        )
    }

    /**
     * Any exception, including a missing init or bad JSON, yields an empty list. A corrupt file
     * then counts as empty, and the next write replaces it.
     */
    internal fun readSongs(name: String): List<Song> = try {
        val f = file(name)
        if (!f.exists()) emptyList() else {
            val arr = JSONArray(f.readText())
            // Array elements that are not objects, and songs without an id, are skipped.
            buildList { for (i in 0 until arr.length()) songFromJson(arr.optJSONObject(i))?.let { add(it) } }
        }
    } catch (_: Throwable) { emptyList() }

    /**
     * Failures are ignored. The flows were already updated before this call, so memory keeps the
     * new value even when the file write fails.
     */
    internal fun writeSongs(name: String, songs: List<Song>) = try {
        atomicWrite(file(name), JSONArray().also { a -> songs.forEach { a.put(songToJson(it)) } }.toString())
    } catch (_: Throwable) {}

    internal fun readPlaylists(): List<PlaylistDetail> = try {
        val f = file("playlists.json")
        if (!f.exists()) emptyList() else {
            val arr = JSONArray(f.readText())
            buildList {
                for (i in 0 until arr.length()) {
                    // Songs are parsed before the id check, and a playlist without a non-empty id
                    // is skipped.
                    val o = arr.optJSONObject(i) ?: continue
                    val arrSongs = o.optJSONArray("songs") ?: JSONArray()
                    val songs = buildList {
                        for (j in 0 until arrSongs.length()) songFromJson(arrSongs.optJSONObject(j))?.let { add(it) }
                    }
                    val id = o.optString("id").takeIf { it.isNotEmpty() } ?: continue
                    add(
                        PlaylistDetail(
                            id,
                            o.optString("name", "Playlist"),
                            o.optString("description").takeIf { it.isNotEmpty() },
                            o.optString("cover").takeIf { it.isNotEmpty() } ?: songs.firstOrNull()?.thumbnail,
                            o.optString("visibility", "private"),
                            songs.size,
                            null,
                            songs,
                        )
                    )
                }
            }
        }
    } catch (_: Throwable) { emptyList() }

    internal fun writePlaylists(playlists: List<PlaylistDetail>) = try {
        val arr = JSONArray().also { a ->
            playlists.forEach { p ->
                val songs = JSONArray().also { s -> p.songs.forEach { s.put(songToJson(it)) } }
                a.put(
                    JSONObject()
                        .put("id", p.id)
                        .put("name", p.name)
                        .put("description", p.description ?: "")
                        .put("cover", p.cover ?: "")
                        .put("visibility", p.visibility ?: "private")
                        .put("songs", songs)
                )
            }
        }
        atomicWrite(file("playlists.json"), arr.toString())
    } catch (_: Throwable) {}

    /**
     * The cover falls back to the first song's thumbnail, and the count is always songs.size.
     */
    internal fun PlaylistDetail.toSummary(): PlaylistSummary = PlaylistSummary(
        id = id,
        name = name,
        description = description,
        cover = cover ?: songs.firstOrNull()?.thumbnail,
        visibility = visibility,
        songCount = songs.size,
    )

    /** Plain form of [toSummary] for callers outside the object (`LocalLibrary::toSummary`). */
    @JvmName("toSummaryOf")
    internal fun toSummary(p: PlaylistDetail): PlaylistSummary = p.toSummary()

    // ---------- Migration ----------

    /**
     * Uebernimmt alte Playlist-Snapshots aus downloads/playlists.json,
     * solange noch keine lokalen Playlists existieren. Fehler werden ignoriert.
     */
    internal suspend fun migrateLegacySnapshots() {
        // Runs only when no local playlists exist after loading, so existing playlists are never
        // overwritten. init calls it while holding the mutex.
        if (_playlists.value.isNotEmpty()) return
        // The library folder's parent is the app files directory, so the legacy file sits at
        // files/downloads/playlists.json.
        val ctxDir = dir?.parentFile ?: return
        val legacy = File(File(ctxDir, "downloads"), "playlists.json")
        if (!legacy.exists()) return
        runCatching {
            val legacyArr = JSONArray(legacy.readText())
            // runCatching is inline, so this return leaves migrateLegacySnapshots entirely.
            if (legacyArr.length() == 0) return
            val newPls = buildList {
                for (i in 0 until legacyArr.length()) {
                    val o = legacyArr.optJSONObject(i) ?: continue
                    // Legacy entries without a songs array are skipped, while readPlaylists treats
                    // a missing array as empty.
                    val arrSongs = o.optJSONArray("songs") ?: continue
                    val songs = buildList {
                        for (j in 0 until arrSongs.length()) {
                            val so = arrSongs.optJSONObject(j) ?: continue
                            val vid = so.optString("videoId")
                            if (vid.isEmpty()) continue
                            add(
                                Song(
                                    youtubeVideoId = vid,
                                    title = so.optString("title", "Ohne Titel"),
                                    artist = so.optString("artist", "Unbekannt"),
                                    thumbnail = so.optString("thumbnail"),
                                    duration = so.optLong("duration").takeIf { it > 0 },
                                )
                            )
                        }
                    }
                    add(
                        PlaylistDetail(
                            o.optString("playlistId").ifEmpty { UUID.randomUUID().toString() },
                            o.optString("name", "Playlist"),
                            null,
                            o.optString("cover").takeIf { it.isNotEmpty() } ?: songs.firstOrNull()?.thumbnail,
                            "private",
                            songs.size,
                            null,
                            songs,
                        )
                    )
                }
            }
            // State changes and the file is written only when at least one playlist was converted.
            // Parse errors are caught by runCatching and leave everything unchanged.
            if (newPls.isNotEmpty()) {
                _playlists.value = newPls
                _summaries.value = newPls.map { it.toSummary() }
                writePlaylists(newPls)
            }
        }
    }
}
