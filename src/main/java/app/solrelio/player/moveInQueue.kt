/*
 * Rebuilds the player's media items from a reordered queue while keeping the song with currentId
 * at its playback position, then copies the resolved queue into PlayerManager's state and prewarms
 * the following entry.
 */
package app.solrelio.player

import androidx.media3.exoplayer.ExoPlayer
import app.solrelio.data.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun moveInQueue(player: ExoPlayer, currentQueue: List<Song>, currentId: String) {
    val resolved = withContext(Dispatchers.IO) { PlayerManager.buildItemsWithResolve(currentQueue) }
    if (resolved.isEmpty()) return
    var newIdx = resolved.indexOfFirst { it.first.youtubeVideoId == currentId }
    // If no resolved entry matches currentId, playback restarts at the first item, still at the
    // old position.
    if (newIdx < 0) newIdx = 0
    player.setMediaItems(
        resolved.map { it.second },
        newIdx.coerceAtLeast(0),
        player.currentPosition
    )
    player.prepare()
    player.playWhenReady = true
    PlayerManager._state.value = PlayerManager._state.value.copy(
        queue = resolved.map { it.first },
        currentIndex = newIdx.coerceAtLeast(0),
        current = resolved.getOrNull(newIdx.coerceAtLeast(0))?.first
    )
    PlayerManager.prewarmNext(resolved.map { it.first }, newIdx.coerceAtLeast(0))
}
