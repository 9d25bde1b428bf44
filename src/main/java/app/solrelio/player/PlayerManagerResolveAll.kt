package app.solrelio.player

import app.solrelio.data.Song
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// Resolves songs in chunks of 4 concurrent lookups; songs that yield no URL are dropped.
internal suspend fun PlayerManager.resolveAll(songs: List<Song>): List<Pair<Song, String>> = coroutineScope {
    val out = ArrayList<Pair<Song, String>>(songs.size)
    for (chunk in songs.chunked(4)) {
        // awaitAll keeps chunk order, so the output follows input order. Each chunk waits for its
        // slowest lookup, and one failure cancels the rest and propagates.
        val resolved = chunk.map { song -> async { resolveSongPair(song) } }.awaitAll()
        for ((song, url) in resolved) {
            if (url != null) out.add(song to url)
        }
    }
    out
}
