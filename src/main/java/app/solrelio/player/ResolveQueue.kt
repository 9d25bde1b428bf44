package app.solrelio.player

import androidx.media3.common.MediaItem

import app.solrelio.data.Song

// Resolves the current queue into playable items.
suspend fun resolveQueue(currentQueue: List<Song>): List<Pair<Song, MediaItem>> =
    PlayerManager.buildItemsWithResolve(currentQueue)
