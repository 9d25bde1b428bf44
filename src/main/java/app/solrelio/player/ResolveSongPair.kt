/*
 * Pairs a song with the nullable URI that PlayerManager.resolveUri returns for it.
 */
package app.solrelio.player

import app.solrelio.data.Song

import kotlin.Pair

internal suspend fun resolveSongPair(song: Song): Pair<Song, String?> =
    song to PlayerManager.resolveUri(song)
