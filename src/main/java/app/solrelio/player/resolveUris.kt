/*
 * Delegates to PlayerManager.resolveAll, returning songs paired with resolved strings.
 */
package app.solrelio.player

import app.solrelio.data.Song

internal suspend fun resolveUris(playable: List<Song>): List<Pair<Song, String>> =
    PlayerManager.resolveAll(playable)
