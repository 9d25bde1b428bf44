package app.solrelio.player

import androidx.media3.common.MediaItem

import app.solrelio.data.Song

import kotlin.Pair

/**
 * Resolves each queue entry into its song and the MediaItem to play.
 */
internal suspend fun resolveQueueItems(currentQueue: List<Song>): List<Pair<Song, MediaItem>> =
    PlayerManager.buildItemsWithResolve(currentQueue)
