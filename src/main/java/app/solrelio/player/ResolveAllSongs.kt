package app.solrelio.player

import androidx.media3.common.MediaItem

import app.solrelio.data.Song

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// Resolves every song IN PARALLEL instead of one-by-one; songs that could not
// be resolved are dropped from the result.
suspend fun PlayerManager.buildItemsWithResolve(songs: List<Song>): List<Pair<Song, MediaItem>> =
    coroutineScope {
        // awaitAll keeps input order, so kept pairs follow the queue; one thrown resolve cancels
        // the others.
        songs.map { song -> async { resolveSongItem(song) } }
            .awaitAll()
            .filterNotNull()
    }
