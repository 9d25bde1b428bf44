/*
 * Reacts to Media3 player callbacks by updating the playback state and counters held in
 * PlayerManager, which it reaches through direct imports rather than fields of its own. Readiness
 * clears the retry bookkeeping and any shown error. onMediaItemTransition stamps lastTransitionAt,
 * which STATE_ENDED uses to spot songs that end right after they start. Errors escalate in a fixed
 * order: ten in a row stop playback, offline streaming songs are skipped, and any other failing
 * item is retried twice before its URL is resolved again or it is skipped.
 */
package app.solrelio.player

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

import app.solrelio.data.DownloadManager
import app.solrelio.data.local.LocalYouTube
import app.solrelio.player.PlayerManager._state
import app.solrelio.player.PlayerManager.buildItem
import app.solrelio.player.PlayerManager.failedItemIndex
import app.solrelio.player.PlayerManager.isNetworkFailure
import app.solrelio.player.PlayerManager.lastTransitionAt
import app.solrelio.player.PlayerManager.next
import app.solrelio.player.PlayerManager.player
import app.solrelio.player.PlayerManager.putResolvedUri
import app.solrelio.player.PlayerManager.queueAt
import app.solrelio.player.PlayerManager.recordPlay
import app.solrelio.player.PlayerManager.refreshNow
import app.solrelio.player.PlayerManager.retryCount
import app.solrelio.player.PlayerManager.scope
import app.solrelio.player.PlayerManager.skipStreak
import app.solrelio.player.PlayerManager.startTicker
import app.solrelio.player.PlayerManager.ticker

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlaybackListener : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        refreshNow()
        when (playbackState) {
            Player.STATE_READY -> {
                // Reaching READY means the item loaded, so the next error starts with fresh retry
                // and streak counts.
                retryCount = 0
                failedItemIndex = -1
                skipStreak = 0  // Erfolg: Streak zurücksetzen
                if (_state.value.error?.isNotEmpty() == true) {
                    _state.value = _state.value.copy(error = null)
                }
            }
            Player.STATE_ENDED -> {
                // Example: a transition at 10 000 ms and ENDED at 11 200 ms gives 1200, inside
                // 0..1500, so it counts as an instant ending. A negative gap from a clock change
                // falls outside the range and resets the streak.
                val sinceTransitionMs = System.currentTimeMillis() - lastTransitionAt
                if (sinceTransitionMs in 0..1500) {
                    skipStreak++
                    // 10 Songs in Folge enden sofort nach dem Start:
                    // hart stoppen statt durch die Queue zu rasen.
                    if (skipStreak >= 10) {
                        // Stopping leaves the player idle, so the queue does not run on through
                        // further instant endings.
                        player?.stop()
                        _state.value = _state.value.copy(
                            isPlaying = false,
                            error = "Wiedergabe gestoppt (Songs enden sofort)"
                        )
                    }
                } else {
                    skipStreak = 0
                }
            }
        }
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        refreshNow()
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        refreshNow()
        retryCount = 0
        failedItemIndex = -1
        // Instant endings are measured from this timestamp.
        lastTransitionAt = System.currentTimeMillis()
        // A playlist replacement is not counted here: queue edits keep the current song, and
        // playQueueLoad records the song that starts a new queue.
        if (reason != Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) {
            recordPlay()
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // With no player the index is -1, and failedSong then depends only on what queueAt returns
        // for -1.
        val idx = player?.currentMediaItemIndex ?: -1
        val failedSong = queueAt(idx)
        // Comparing with true turns a null song into false, so an unknown entry is handled like a
        // streaming song.
        val isDownloadedSong = failedSong?.let { DownloadManager.isDownloaded(it.youtubeVideoId) } == true

        // Lokale Datei nicht lesbar → Download reparieren.
        if (isDownloadedSong && error.errorCode == PlaybackException.ERROR_CODE_IO_UNSPECIFIED) {
            // isDownloadedSong can only be true when failedSong is non-null, so this !! does not
            // throw.
            DownloadManager.repair(failedSong!!.youtubeVideoId)
        }

        // GLOBALES Fehler-Streak zählen (über ALLE Songs, nicht pro Song).
        // 10 Fehler in Folge → hart stoppen, statt per-Item-Retry durch die
        // ganze Queue zu laufen.
        skipStreak++
        if (skipStreak >= 10) {
            // Both retry fields are cleared so a later restart does not resume an old retry count.
            failedItemIndex = -1
            retryCount = 0
            player?.stop()
            _state.value = _state.value.copy(
                isPlaying = false,
                error = "Wiedergabefehler (${error.errorCodeName}) – Playback gestoppt"
            )
            return
        }

        // NUR für Streaming-Songs: "offline, nicht gebunden" sofort skippen.
        // (Downloaded-Songs haben die lokale Datei → kein Netz nötig.)
        if (!isDownloadedSong && isNetworkFailure(error)) {
            // The retry fields are cleared so the next item starts with no retries counted.
            failedItemIndex = -1
            retryCount = 0
            _state.value = _state.value.copy(
                error = "Kein Internet – \u201e${failedSong?.title ?: "Song"}\u201c übersprungen"
            )
            next()
            // After an error the player is idle, so next() alone would not load the following
            // item.
            player?.prepare()
            return
        }

        // Für ALLE Songs (Downloaded + Streaming): pro Song 2 Retries,
        // dann URL frisch holen bzw. skippen.
        if (failedItemIndex == idx && retryCount >= 2) {
            // 2 Versuche gescheitert -> URLs frisch holen
            failedItemIndex = -1
            retryCount = 0
            val song = failedSong
            // Downloaded songs and unknown entries have no stream URL to fetch again, so they fall
            // to the skip branch below.
            if (song != null && !isDownloadedSong) {
                // CancellationException is rethrown so a cancelled scope still stops this job. Any
                // other resolve failure becomes null and leads to a skip.
                scope.launch(Dispatchers.IO) {
                    val fresh = try {
                        LocalYouTube.resolveStream(song.youtubeVideoId)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        null
                    }
                    // The player and the state are updated back on the main dispatcher.
                    withContext(Dispatchers.Main) {
                        if (fresh != null) {
                            putResolvedUri(song.youtubeVideoId, fresh.url)
                            // The player may be gone by the time the resolve finishes.
                            val p = player ?: return@withContext
                            p.replaceMediaItem(idx, buildItem(song, fresh.url))
                            p.seekTo(idx, 0)
                            p.playWhenReady = true
                            p.prepare()
                        } else {
                            _state.value = _state.value.copy(
                                error = "Wiedergabefehler (${error.errorCodeName}) – überspringe Song"
                            )
                            next()
                            player?.prepare()
                        }
                    }
                }
            } else {
                _state.value = _state.value.copy(
                    error = "Wiedergabefehler (${error.errorCodeName}) – überspringe Song"
                )
                next()
                player?.prepare()
            }
        } else {
            // Retry: gleiche Uri, aktuelles Item nach kurzer Pause neu starten. Items NIEMALS entfernen.
            if (failedItemIndex != idx) {
                failedItemIndex = idx
                retryCount = 0
            }
            // Trace for item 3: the first error sets failedItemIndex to 3 and retryCount to 1, and
            // the second raises it to 2. The third sees retryCount >= 2 and takes the re-resolve
            // branch, so each item gets two plain retries.
            retryCount++
            scope.launch {
                // The 900 ms pause keeps an item that fails at once from being restarted in a
                // tight loop.
                delay(900)
                val p = player ?: return@launch
                p.playWhenReady = true
                // The retry seeks to the player's current index at that moment, not the captured
                // idx.
                p.seekTo(p.currentMediaItemIndex, 0)
                // After an error the player is idle; prepare loads the item again.
                p.prepare()
            }
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        _state.value = _state.value.copy(isPlaying = isPlaying)
        // The ticker is always cancelled first, so at most one runs, and it restarts only while
        // playing.
        ticker?.cancel()
        if (isPlaying) startTicker()
    }
}
