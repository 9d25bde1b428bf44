package app.solrelio.ui.screens

import app.solrelio.data.Api
import app.solrelio.data.SongsResponse

/**
 * Sends the query as typed; LocalYouTube trims it and answers a blank one with no songs.
 */
internal suspend fun searchRequest(q: String): SongsResponse = Api.service.search(q)
