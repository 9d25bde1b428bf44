package app.solrelio.player

import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat
import androidx.media3.common.Player

import app.solrelio.data.Song

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Body of [PlayerManager.playQueue]: resolves the stream URIs of the queue, installs the
 * resulting MediaItem list on the ExoPlayer and publishes the new queue state.
 */
internal suspend fun playQueueLoad(
    context: Context,
    offline: Boolean,
    skippedCount: Int,
    playable: List<Song>,
    playIndex: Int,
) {
    // Resolution runs off the main thread. The result can be shorter than playable, because songs
    // that fail to resolve are left out.
    val uris = withContext(Dispatchers.IO) { PlayerManager.resolveAll(playable) }
    if (uris.isEmpty()) {
        PlayerManager._state.value = PlayerManager._state.value.copy(
            error = if (PlayerManager.isOffline(context))
                "Kein Internet und keine Downloads vorhanden"
            else
                "Streams konnten nicht geladen werden – prüfe dein Internet",
        )
        return
    }
    val ctx: Context = PlayerManager.appContext ?: context
    PlayerManager.ensurePlayer(ctx)
    val p = PlayerManager.player ?: return
    // A player that sits idle with an error is released and replaced by a fresh instance.
    val realPlayer = if (p.playbackState == Player.STATE_IDLE && p.playerError != null) {
        p.release()
        PlayerManager.player = null
        PlayerManager.ensurePlayer(ctx)
        PlayerManager.player ?: return
    } else p

    // Looks up the chosen song by video id, since dropped songs shift positions. For example,
    // playIndex 2 with song 1 unresolved becomes index 1. Falls back to 0 if the chosen song did
    // not resolve.
    val startIdx = uris.indexOfFirst { it.first.youtubeVideoId == playable.getOrNull(playIndex)?.youtubeVideoId }
        .takeIf { it >= 0 } ?: 0

    realPlayer.setMediaItems(uris.map { PlayerManager.buildItem(it.first, it.second) }, startIdx, 0L)
    realPlayer.prepare()
    realPlayer.playWhenReady = true

    // Start the playback foreground service.
    val svc = Intent(ctx, PlaybackService::class.java)
    ContextCompat.startForegroundService(ctx, svc)

    PlayerManager._state.value = PlayerManager._state.value.copy(
        queue = uris.map { it.first },
        currentIndex = startIdx,
        current = uris.getOrNull(startIdx)?.first,
        error = when {
            // The offline skip count takes precedence over the resolve-failure count.
            offline && skippedCount > 0 -> "Offline: $skippedCount Songs ohne Download übersprungen"
            uris.size < playable.size -> "${playable.size - uris.size} Songs konnten nicht geladen werden"
            else -> null
        },
    )

    // Prewarm next track URLs
    PlayerManager.prewarmNext(uris.map { it.first }, startIdx)
    PlayerManager.refreshNow()
    PlayerManager.recordPlay()
}
