package app.solrelio.data.local

import app.solrelio.data.Song

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * YouTube search that tries the music-specific search first. If that fails or
 * returns nothing, it falls back to a regular YouTube web search.
 *
 * Throws an [IOException] when neither search finds anything.
 */
suspend fun LocalYouTube.search(query: String, limit: Int = 20): List<Song> = withContext(Dispatchers.IO) {
    val q = query.trim()
    // Blank or whitespace-only queries return an empty list without any network call and without
    // throwing.
    if (q.isEmpty()) return@withContext emptyList()

    // A failing music search is treated like an empty result, so it falls through to the web
    // search instead of ending the call.
    val music = runCatching { LocalYouTube.musicSearch(q, limit) }.getOrNull().orEmpty()
    if (music.isNotEmpty()) return@withContext music

    val web = runCatching { LocalYouTube.webSearch(q, limit) }.getOrNull().orEmpty()
    if (web.isNotEmpty()) return@withContext web

    throw IOException("Nichts gefunden für „$q“ – prüfe dein Internet oder versuche einen anderen Begriff.")
}
