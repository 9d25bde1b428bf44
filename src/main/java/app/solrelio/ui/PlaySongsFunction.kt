/*
 * Packs a Context and a notification-permission callback into a (songs, startIndex) function that
 * forwards each call unchanged to mainShellPlaySongs.
 */
package app.solrelio.ui

import android.content.Context
import app.solrelio.data.Song

internal class PlaySongsFunction(
    private val context: Context,
    private val onRequestNotificationPermission: () -> Unit
) : (List<Song>, Int) -> Unit {
    override fun invoke(songs: List<Song>, startIndex: Int) {
        mainShellPlaySongs(context, onRequestNotificationPermission, songs, startIndex)
    }
}
