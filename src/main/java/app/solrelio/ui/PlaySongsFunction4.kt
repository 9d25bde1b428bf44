/*
 * A (List<Song>, Int) function object that adds its stored Context and permission callback, then
 * delegates the call to mainShellPlaySongs.
 */
package app.solrelio.ui

import android.content.Context
import app.solrelio.data.Song

internal class PlaySongsFunction4(
    private val context: Context,
    private val onRequestNotificationPermission: () -> Unit
) : (List<Song>, Int) -> Unit {
    override fun invoke(songs: List<Song>, startIndex: Int) {
        mainShellPlaySongs(context, onRequestNotificationPermission, songs, startIndex)
    }
}
