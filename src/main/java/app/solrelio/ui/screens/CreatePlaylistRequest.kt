/*
 * Sends one request that creates a private playlist from the given songs and returns the server's
 * response.
 */
package app.solrelio.ui.screens

import androidx.compose.runtime.MutableState
import app.solrelio.data.Api
import app.solrelio.data.CreatePlaylistBody
import app.solrelio.data.PlaylistResponse
import app.solrelio.data.Song

/**
 * Example: if the name field holds "  ", trimming leaves it empty, so the untrimmed title from
 * titleState is used instead.
 */
internal suspend fun createPlaylistRequest(
    selected: List<Song>,
    nameState: MutableState<String>,
    titleState: MutableState<String>
): PlaylistResponse = Api.service.createPlaylist(
    CreatePlaylistBody(
        // A blank name falls back to the imported playlist's title
        name = nameState.value.trim().ifEmpty { titleState.value },
        visibility = "private",
        songs = selected
    )
)
