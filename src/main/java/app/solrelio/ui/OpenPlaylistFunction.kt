/*
 * Holds a NavHostController so each (playlistId, playlistName) call goes straight to
 * mainShellOpenPlaylist with it.
 */
package app.solrelio.ui

import androidx.navigation.NavHostController

internal class OpenPlaylistFunction(
    private val nav: NavHostController
) : (String, String) -> Unit {
    override fun invoke(playlistId: String, playlistName: String) =
        mainShellOpenPlaylist(nav, playlistId, playlistName)
}
