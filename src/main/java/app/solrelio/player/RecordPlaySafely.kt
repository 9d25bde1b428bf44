package app.solrelio.player

import app.solrelio.data.Song
import app.solrelio.data.local.LocalLibrary

/** Records a play of [song]. Wrapped in runCatching so a
 *  failed write is swallowed instead of thrown. */
internal suspend fun recordPlaySafely(song: Song) {
    // The result is discarded, so callers never learn whether the write succeeded.
    runCatching { LocalLibrary.recordPlay(song) }
}
