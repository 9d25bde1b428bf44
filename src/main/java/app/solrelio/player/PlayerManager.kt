/*
 * Holds one lazily built ExoPlayer and publishes playback through two StateFlows: _state carries
 * the queue, the current index, shuffle, repeat, volume and errors, and _position carries a
 * position snapshot refreshed every 400 ms. Public actions such as playQueue, removeFromQueue and
 * moveInQueue update _state at once. They then launch the slow work, which is stream resolution
 * and rebuilding the player's items, through package-level functions on the shared scope. Stream
 * URLs come from resolveUri, which tries a downloaded file first, then the resolvedUris cache,
 * then LocalYouTube. init should run before playNext and the last-song removal, which need
 * appContext. Player controls do nothing until ensurePlayer has built the player.
 */
package app.solrelio.player

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.SystemClock

import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

import app.solrelio.data.DownloadManager
import app.solrelio.data.Song
import app.solrelio.data.local.LocalYouTube
import app.solrelio.ui.theme.REPEAT_MODE_ALL
import app.solrelio.ui.theme.REPEAT_MODE_OFF
import app.solrelio.ui.theme.REPEAT_MODE_ONE

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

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
import kotlinx.coroutines.launch

/**
 * Globaler Owner des ExoPlayer-Singletons und des geteilten Wiedergabe-Zustands.
 */
@OptIn(UnstableApi::class)
object PlayerManager {

    /**
     * SupervisorJob keeps one failing child, such as a resolve or a prewarm, from cancelling its
     * siblings. Main.immediate runs a launch started on the main thread without a redispatch.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    internal val _state = MutableStateFlow(PlayerUiState())
    val state: StateFlow<PlayerUiState> = _state

    /**
     * Position lives apart from _state, so the 400 ms ticker does not re-emit the whole queue
     * state to its collectors.
     */
    internal val _position = MutableStateFlow(PlayerPosition())
    val position: StateFlow<PlayerPosition> = _position

    /**
     * Null until ensurePlayer builds it, and most control methods return early while it is null.
     */
    var player: ExoPlayer? = null
        internal set

    internal var appContext: Context? = null
    /**
     * startTicker cancels the previous job before launching a new one, so only one polling loop is
     * kept here.
     */
    internal var ticker: Job? = null
    /**
     * The running playQueue load. playQueue and stop cancel it, so an older queue's slow resolve
     * does not go on after a newer request.
     */
    private var resolveJob: Job? = null

    // Aufgeloeste Stream-URLs je Video-ID; putResolvedUri leert die Map ab mehr als 150 Eintraegen.
    // Main and IO threads (parallel resolves, prewarm) both read and write it.
    internal val resolvedUris = ConcurrentHashMap<String, String>()
    internal var failedItemIndex = -1
    internal var skipStreak = 0
    internal var retryCount = 0
    // Zeitstempel des letzten Titelwechsels.
    internal var lastTransitionAt = 0L

    /**
     * Only the application context is kept, so this process-wide object holds no Activity.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * Startet eine Liste ab [index].
     *
     * Ohne Internet werden nur heruntergeladene Songs gespielt.
     */
    fun playQueue(context: Context, songs: List<Song>, index: Int) {
        if (songs.isEmpty()) return
        val offline = isOffline(context)
        // Offline, only downloaded songs remain. For example, five songs with two downloads give a
        // playable list of two, and skipped = 3.
        val playable = if (offline) songs.filter { DownloadManager.isDownloaded(it.youtubeVideoId) } else songs
        // Nothing can play, so the service is stopped and state is reset, keeping only the volume
        // plus an error message.
        if (playable.isEmpty()) {
            player?.stop()
            context.stopService(Intent(context, PlaybackService::class.java))
            _state.value = PlayerUiState(
                volume = _state.value.volume,
                error = "Kein Internet und keine Downloads vorhanden"
            )
            return
        }
        val skipped = songs.size - playable.size
        // Offline, the chosen index no longer fits playable, so it is remapped by video ID. With
        // songs [A,B,C] and only A and C downloaded, index 2 maps to C at 1, and index 1 (B,
        // filtered out) falls back to 0.
        val adjustedIndex = if (offline) {
            val selectedId = songs.getOrNull(index)?.youtubeVideoId
            playable.indexOfFirst { it.youtubeVideoId == selectedId }.let { if (it >= 0) it else 0 }
        } else {
            // Online, the index is used as given. A negative one is clamped to 0 below, and one
            // past the end leaves current null.
            index
        }
        resolveJob?.cancel()
        // State is set before loading, so the UI shows the new queue and song while streams still
        // resolve.
        _state.value = _state.value.copy(
            queue = playable,
            currentIndex = adjustedIndex.coerceAtLeast(0),
            current = playable.getOrNull(adjustedIndex.coerceAtLeast(0)),
            error = null
        )
        resolveJob = scope.launch { playQueueLoad(context, offline, skipped, playable, adjustedIndex.coerceAtLeast(0)) }
    }

    fun toggle() {
        val p = player ?: return
        // Flipping playWhenReady pauses or resumes without touching the queue.
        p.playWhenReady = !p.playWhenReady
    }

    fun next() { player?.seekToNextMediaItem() }

    /**
     * "Als Nächstes" — schiebt [song] direkt hinter den aktuellen Titel, ohne die
     * restliche Warteschlange zu beruehren (anders als [playQueue], das alles
     * ersetzt).
     */
    fun playNext(song: Song) {
        // Does nothing until init has stored a context.
        val ctx = appContext ?: return
        // The qualified name calls the package-level playNext, not this method.
        scope.launch { app.solrelio.player.playNext(song, ctx) }
    }

    fun prev() {
        val p = player ?: return
        // More than 3000 ms in restarts the current track; at 3000 ms or less it goes to the
        // previous item.
        if (p.currentPosition > 3000) {
            p.seekTo(0)
        } else {
            p.seekToPreviousMediaItem()
        }
    }

    fun toggleShuffle() {
        val new = !_state.value.shuffleEnabled
        _state.value = _state.value.copy(shuffleEnabled = new)
        player?.shuffleModeEnabled = new
    }

    /**
     * Zyklisch AUS (0) -> ALLE (1) -> EINS (2) -> AUS.
     * "EINS" wiederholt das aktuelle Lied.
     */
    fun toggleRepeat() {
        // The else branch covers ONE and any unknown value, so the cycle always returns to OFF.
        val new = when (_state.value.repeatMode) {
            REPEAT_MODE_OFF -> REPEAT_MODE_ALL
            REPEAT_MODE_ALL -> REPEAT_MODE_ONE
            else -> REPEAT_MODE_OFF
        }
        _state.value = _state.value.copy(repeatMode = new)
        player?.let { applyRepeatMode(it) }
    }

    /**
     * Maps the app's repeat constants to Media3's; any value other than OFF or ONE becomes
     * REPEAT_MODE_ALL.
     */
    private fun applyRepeatMode(p: ExoPlayer) {
        p.repeatMode = when (_state.value.repeatMode) {
            REPEAT_MODE_OFF -> Player.REPEAT_MODE_OFF
            REPEAT_MODE_ONE -> Player.REPEAT_MODE_ONE
            else -> Player.REPEAT_MODE_ALL
        }
    }

    fun removeFromQueue(index: Int) {
        val p = player ?: return
        val currentQueue = _state.value.queue.toMutableList()
        if (index < 0 || index >= currentQueue.size) return

        // Removing the only song stops playback instead of leaving an empty queue. This path needs
        // appContext.
        if (currentQueue.size <= 1) {
            val ctx = appContext ?: return
            stop(ctx)
            return
        }
        // Aktuellen Song merken, um danach den Index zu finden!
        val currentId = queueAt(_state.value.currentIndex)?.youtubeVideoId

        // Only a copy is changed here. The copy and the current song's ID go to
        // removeFromQueueLoad, so it can find the surviving current track.
        currentQueue.removeAt(index)

        scope.launch { removeFromQueueLoad(p, currentQueue, currentId) }
    }

    fun moveInQueue(from: Int, to: Int) {
        val p = player ?: return
        val currentQueue = _state.value.queue.toMutableList()
        // Out-of-range or equal indices leave everything unchanged.
        if (from !in currentQueue.indices || to !in currentQueue.indices || from == to) return

        // Remove, then insert: [A,B,C,D] moved from 0 to 2 gives [B,C,D], then [B,C,A,D].
        val song = currentQueue.removeAt(from)
        currentQueue.add(to, song)

        // Den aktuell laufenden Song ueber die ID ermitteln, bevor wir die Queue im Player komplett neu sortieren!
        val currentId = queueAt(_state.value.currentIndex)?.youtubeVideoId ?: ""

        // The qualified name calls the package-level moveInQueue rather than recursing. currentId
        // is empty when there is no current song.
        scope.launch { app.solrelio.player.moveInQueue(p, currentQueue, currentId) }
    }

    fun seekTo(ms: Long) { player?.seekTo(ms) }

    fun setVolume(v: Float) {
        player?.volume = v
        // Volume is kept in state because stop and the offline-empty path carry it into their
        // fresh state.
        _state.value = _state.value.copy(volume = v)
    }

    /**
     * The load is cancelled first, so a pending resolve does not go on after the stop. The player
     * is stopped, not released, so ensurePlayer keeps reusing it.
     */
    fun stop(context: Context) {
        resolveJob?.cancel()
        player?.stop()
        _state.value = PlayerUiState(volume = _state.value.volume)
        context.stopService(Intent(context, PlaybackService::class.java))
    }

    internal fun ensurePlayer(context: Context) {
        // Repeated calls reuse the existing player.
        if (player != null) return
        // Buffers 10 to 30 s ahead. Playback starts after 1 s of buffer, or 2 s after a rebuffer.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                /* minBufferMs = */ 10_000,
                /* maxBufferMs = */ 30_000,
                /* bufferForPlaybackMs = */ 1_000,
                /* bufferForPlaybackAfterRebufferMs = */ 2_000
            )
            .build()

        // Connects time out after 20 s and reads after 60 s.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(20_000)
            .setReadTimeoutMs(60_000) // 60 Sekunden Lese-Timeout
            .setUserAgent("com.google.android.youtube/20.10.38 (Linux; U; Android 14)")

        val dataSourceFactory = RoutingDataSourceFactory(context, httpFactory)
        val mediaSourceFactory = DefaultMediaSourceFactory(context).setDataSourceFactory(dataSourceFactory)

        val p = ExoPlayer.Builder(context)
            .setMediaSourceFactory(mediaSourceFactory)
            .setLoadControl(loadControl)
            .build()

        // A new player takes repeat and shuffle from the current state, so choices made before it
        // existed still apply.
        applyRepeatMode(p)
        p.shuffleModeEnabled = _state.value.shuffleEnabled
        // Passing true lets ExoPlayer handle audio focus.
        p.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build(),
            true // Audiofokus vom Player verwalten lassen
        )
        p.addListener(PlaybackListener())
        player = p
        startTicker()
    }

    internal fun startTicker() {
        ticker?.cancel()
        ticker = scope.launch {
            // Runs until cancelled. The delay comes before the null check, so with no player the
            // loop waits instead of spinning.
            while (true) {
                delay(400)
                val p = player ?: continue
                // Negative values, such as C.TIME_UNSET for an unknown duration, are clamped to 0.
                _position.value = PlayerPosition(
                    positionMs = p.currentPosition.coerceAtLeast(0L),
                    durationMs = p.duration.coerceAtLeast(0L)
                )
            }
        }
    }

    /**
     * Copies the player's live index, play flag, position and duration into _state, then looks up
     * the song in the app's queue by that index.
     */
    internal fun refreshNow() {
        val p = player ?: return
        val idx = p.currentMediaItemIndex
        _state.value = _state.value.copy(
            isPlaying = p.isPlaying,
            currentIndex = idx,
            current = queueAt(idx),
            positionMs = p.currentPosition,
            durationMs = p.duration
        )
    }

    /**
     * A negative index yields null, the same as an index past the end.
     */
    internal fun queueAt(index: Int): Song? =
        _state.value.queue.getOrNull(index).takeIf { index >= 0 }

    private fun currentSong(): Song? = queueAt(_state.value.currentIndex)

    /**
     * These four I/O codes count as network failures; every other code returns false.
     */
    internal fun isNetworkFailure(error: PlaybackException): Boolean = when (error.errorCode) {
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
        PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND,
        PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE -> true
        else -> false
    }

    /**
     * Without a ConnectivityManager the device counts as online. With no active network or
     * capabilities it counts as offline; otherwise only a missing INTERNET capability means
     * offline.
     */
    internal fun isOffline(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val network = cm.activeNetwork ?: return true
        val caps = cm.getNetworkCapabilities(network) ?: return true
        return !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Makes no network call: it checks a downloaded file first, then the cache, so a download
     * finished since wins over a cached stream URL. It returns null if neither exists.
     */
    internal fun uriFor(song: Song) = DownloadManager.fileFor(song.youtubeVideoId)?.let { Uri.fromFile(it).toString() } ?: resolvedUris[song.youtubeVideoId]

    // Eintragen in den URL-Cache; ab mehr als 150 Eintraegen wird er komplett geleert.
    internal fun putResolvedUri(videoId: String, uri: String) {
        // The map is cleared before inserting, so at 151 entries the next put leaves only the new
        // one.
        if (resolvedUris.size > 150) resolvedUris.clear()
        resolvedUris[videoId] = uri
    }

    /**
     * Holt (und cached) eine Stream-URL: zuerst die heruntergeladene Datei, dann der Cache,
     * sonst wird sie ueber [LocalYouTube] aufgeloest. null = kein Stream aufloesbar.
     */
    internal suspend fun resolveUri(song: Song): String? {
        // The download's file URI is cached too, replacing any stream URL stored earlier.
        DownloadManager.fileFor(song.youtubeVideoId)?.let { file ->
            val local = Uri.fromFile(file).toString()
            putResolvedUri(song.youtubeVideoId, local)
            return local
        }
        resolvedUris[song.youtubeVideoId]?.let { return it }
        val url = try {
            LocalYouTube.resolveStream(song.youtubeVideoId).url
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        // Only successes are cached, so a failed song is tried again next time.
        if (url != null) putResolvedUri(song.youtubeVideoId, url)
        return url
    }

    /**
     * Resolves all songs concurrently; awaitAll keeps input order and unresolved songs are
     * dropped.
     */
    internal suspend fun resolveAll(songs: List<Song>): List<Pair<Song, String>> = coroutineScope {
        songs.map { song ->
            async {
                resolveUri(song)?.let { uri ->
                    song to uri
                }
            }
        }.awaitAll().filterNotNull()
    }

    /**
     * Loest alle Songs parallel auf und baut daraus MediaItems; nicht aufloesbare Songs fallen weg.
     */
    internal suspend fun buildItemsWithResolve(songs: List<Song>): List<Pair<Song, MediaItem>> = coroutineScope {
        songs.map { song ->
            async {
                // Tries local files and the cache first, and reaches LocalYouTube only if both
                // miss.
                val uri = uriFor(song) ?: resolveUri(song)
                // The media ID is the video ID, and awaitAll keeps the queue's order.
                uri?.let { song to buildItem(song, it) }
            }
        }.awaitAll().filterNotNull()
    }

    /**
     * The thumbnail string is parsed as a URI for artwork. The item's URI is the resolved stream
     * or file.
     */
    internal fun buildItem(song: Song, uri: String): MediaItem {
        val meta = MediaMetadata.Builder()
            .setTitle(song.title)
            .setArtist(song.artist)
            .setArtworkUri(Uri.parse(song.thumbnail))
            .build()
        return MediaItem.Builder()
            .setMediaId(song.youtubeVideoId)
            .setUri(uri)
            .setMediaMetadata(meta)
            .build()
    }

    /** Loest die KOMMENDEN paar Songs leise auf, damit beim Weiterskippen sofort gespielt wird. */
    internal fun prewarmNext(songs: List<Song>, index: Int) {
        // Takes up to five songs after index and skips any already downloaded or cached. For index
        // 3 in a list of six, only indices 4 and 5 qualify.
        val candidates = (1..5).mapNotNull { songs.getOrNull(index + it) }
            .filter { DownloadManager.fileFor(it.youtubeVideoId) == null && !resolvedUris.containsKey(it.youtubeVideoId) }
        if (candidates.isEmpty()) return
        // Resolves one song at a time off the main thread; the results only fill the cache.
        scope.launch(Dispatchers.IO) {
            for (song in candidates) {
                resolveUri(song)
            }
        }
    }

    internal fun recordPlay() {
        // The song is read before launching, so a track change during the launch does not alter
        // which song is recorded.
        val song = currentSong() ?: return
        scope.launch(Dispatchers.IO) { recordPlaySafely(song) }
    }
}
