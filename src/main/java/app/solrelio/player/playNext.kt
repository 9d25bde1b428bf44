/*
 * Inserts a song right after the current queue entry: the song is resolved first as a check, then
 * the whole queue is resolved again and handed to the player, which keeps the current song and
 * position, and the result goes into PlayerManager's state.
 */
package app.solrelio.player

import android.content.Context
import app.solrelio.data.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun playNext(song: Song, ctx: Context) {
    val resolvedUri = withContext(Dispatchers.IO) { PlayerManager.resolveUri(song) }
    // An unresolvable song only sets an error message; the queue and player stay untouched.
    if (resolvedUri == null) {
        PlayerManager._state.value = PlayerManager._state.value.copy(
            error = "„${song.title}\u201c konnte nicht geladen werden"
        )
        return
    }
    // No player yet (e.g. called before any playQueue): start a new queue with this song
    val p = PlayerManager.player ?: run {
        PlayerManager.playQueue(ctx, listOf(song), 0)
        return
    }
    val currentId = PlayerManager._state.value.current?.youtubeVideoId
    val newQueue = PlayerManager._state.value.queue.toMutableList().apply {
        // The slot is currentIndex + 1 clamped to 0..size, so index 2 in a 5-song queue inserts at
        // 3, and an empty queue inserts at 0.
        val pos = (PlayerManager._state.value.currentIndex + 1).coerceIn(0, size)
        add(pos, song)
    }
    val resolved = withContext(Dispatchers.IO) { PlayerManager.buildItemsWithResolve(newQueue) }
    if (resolved.isEmpty()) {
        PlayerManager._state.value = PlayerManager._state.value.copy(
            error = "Warteschleife konnte nicht geladen werden"
        )
        return
    }
    var newIdx = resolved.indexOfFirst { it.first.youtubeVideoId == currentId }
    if (newIdx < 0) newIdx = 0
    p.setMediaItems(
        resolved.map { it.second },
        newIdx,
        p.currentPosition
    )
    p.prepare()
    p.playWhenReady = true
    PlayerManager._state.value = PlayerManager._state.value.copy(
        queue = resolved.map { it.first },
        currentIndex = newIdx,
        current = resolved.getOrNull(newIdx)?.first
    )
    PlayerManager.prewarmNext(resolved.map { it.first }, newIdx)
}
