package app.solrelio.data.local

import java.io.IOException

/**
 * Importiert eine öffentliche Spotify-Playlist und löst ihre Titel auf.
 * Versucht zuerst, die Trackliste über die Embed-Seite zu lesen; fällt das
 * aus, werden die HTML-Metadaten der Playlist-Seite ausgewertet.
 */
@Throws(IOException::class)
internal suspend fun LocalYouTube.importSpotifyPlaylist(playlistId: String): LocalYouTube.ImportResult {
    // 1) Trackliste über die Embed-Seite.
    spotifyEmbedTracks("playlist", playlistId)?.let { (title, queries) ->
        return resolveSpotifyTracks(queries, title, queries.size)
    }

    // 2) Fallback: HTML-Metadaten.
    val html = getHtml(
        "https://open.spotify.com/playlist/$playlistId",
        "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/126.0 Mobile Safari/537.36",
    )
    // Unlike the album import, og:title is used as is, without stripping " | Spotify".
    val title = spotifyMeta(html, "og:title") ?: "Importierte Playlist"

    val rows = spotifyRows(html)
    if (rows.isEmpty()) {
        throw IOException("Keine Songs in der Spotify-Playlist gefunden (evtl. privat?).")
    }
    // There is no playlist-wide artist, so rows without a found artist get "Unbekannt".
    val tracks = rows.map { (trackTitle, idx) -> trackTitle to (spotifyRowArtist(html, idx) ?: "Unbekannt") }
    // The row count goes in as the third argument, just as queries.size does on the embed path.
    return resolveSpotifyTracks(tracks, title, rows.size)
}
