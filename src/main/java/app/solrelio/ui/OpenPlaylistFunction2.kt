/*
 * Captures a NavHostController and passes each (playlistId, playlistName) call unchanged to
 * mainShellOpenPlaylist.
 */
package app.solrelio.ui

import androidx.navigation.NavHostController

internal class OpenPlaylistFunction2(
    private val nav: NavHostController
) : (String, String) -> Unit {
    override fun invoke(playlistId: String, playlistName: String) =
        mainShellOpenPlaylist(nav, playlistId, playlistName)
}
