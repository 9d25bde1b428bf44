package app.solrelio.player

import androidx.media3.exoplayer.ExoPlayer

import app.solrelio.data.Song

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Body of [PlayerManager.removeFromQueue]: resolves the remaining queue, installs it on
 * the player at the current song's position, emits the fresh state and pre-warms the next track.
 */
internal suspend fun removeFromQueueLoad(p: ExoPlayer, currentQueue: List<Song>, currentId: String?) {
    // On an empty result the player keeps its current items and only the error is set.
    val resolved = withContext(Dispatchers.IO) { resolveQueueItems(currentQueue) }
    if (resolved.isEmpty()) {
        PlayerManager._state.value = PlayerManager._state.value.copy(
            error = "Warteschleife konnte nicht geladen werden",
        )
        return
    }
    // Falls back to 0 when no resolved entry matches currentId, so playback restarts at the head
    // of the queue.
    val newIdx = resolved.indexOfFirst { it.first.youtubeVideoId == currentId }
        .takeIf { it >= 0 } ?: 0
    // Re-issue the whole rebuilt queue at the current song's position. The current song goes on
    // where it is; only the fallback song starts from its beginning.
    p.setMediaItems(resolved.map { it.second }, newIdx.coerceAtLeast(0),
        if (resolved[newIdx].first.youtubeVideoId == currentId) p.currentPosition else 0L)
    p.prepare()
    p.playWhenReady = true
    PlayerManager._state.value = PlayerManager._state.value.copy(
        queue = resolved.map { it.first },
        currentIndex = newIdx.coerceAtLeast(0),
        current = resolved.getOrNull(newIdx.coerceAtLeast(0))?.first,
    )
    PlayerManager.prewarmNext(resolved.map { it.first }, newIdx.coerceAtLeast(0))
}
