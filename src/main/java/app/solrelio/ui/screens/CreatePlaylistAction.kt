/*
 * Packages the playlist-creation routine as a no-argument function object, so it can be passed
 * wherever a () -> Unit callback is expected.
 */
package app.solrelio.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CreatePlaylistAction(
    private val scope: CoroutineScope,
    private val stepState: MutableState<String>,
    private val errorState: MutableState<String?>,
    private val songsState: MutableState<List<ImportSong>>,
    private val nameState: MutableState<String>,
    private val titleState: MutableState<String>,
    private val createdIdState: MutableState<String?>
) : () -> Unit {
    /**
     * Each call passes the state holders themselves, not snapshots of their values, so
     * createPlaylist sees whatever they hold at that moment.
     */
    override fun invoke() = createPlaylist(
        scope, stepState, errorState, songsState, nameState, titleState, createdIdState
    )
}
