/*
 * Sends the given playlist URL to the import endpoint and returns its response unchanged.
 */
package app.solrelio.ui.screens

import app.solrelio.data.Api
import app.solrelio.data.ImportPlaylistBody
import app.solrelio.data.ImportResponse

internal suspend fun importPlaylistRequest(trimmed: String): ImportResponse =
    Api.service.importPlaylist(ImportPlaylistBody(url = trimmed))
