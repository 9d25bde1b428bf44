package app.solrelio.data.local

import java.io.IOException

/** Importiert ein Spotify-Album und löst alle Titel auf. */
@Throws(IOException::class)
internal suspend fun LocalYouTube.importSpotifyAlbum(albumId: String): LocalYouTube.ImportResult {
    // Zuerst die Trackliste über die Embed-Seite; sonst Auswertung der
    // HTML-Metadaten der Albumseite.
    spotifyEmbedTracks("album", albumId)?.let { (title, queries) ->
        return resolveSpotifyTracks(queries, title, queries.size)
    }

    val html = getHtml(
        "https://open.spotify.com/album/$albumId",
        "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/126.0 Mobile Safari/537.36",
    )
    val rawTitle = spotifyMeta(html, "og:title") ?: "Importiertes Album"
    // „Albumname – Album von KünstlerX | Spotify" bzw. „… – Single von …"
    val albumArtist = Regex(""" – (?:Album|Single|EP) von (.+) \| Spotify$""")
        .find(rawTitle)?.groupValues?.get(1)?.trim()
    // For "Name – Single von X | Spotify" this yields "Name" (and "X" above). Without that suffix,
    // the text before " | Spotify" is kept, and an empty remainder falls back to the default name.
    val albumName = Regex("""^(.*) – (?:Album|Single|EP) von .* \| Spotify$""")
        .find(rawTitle)?.groupValues?.get(1)?.trim()
        ?: rawTitle.substringBefore(" | Spotify").trim().ifEmpty { "Importiertes Album" }

    val rows = spotifyRows(html)
    if (rows.isEmpty()) throw IOException("Keine Songs im Spotify-Album gefunden (evtl. privat?).")
    // A row's own artist wins. The album artist fills gaps, and "Unbekannt" is used only when
    // neither is found.
    val tracks = rows.map { (title, idx) ->
        // Künstler der Zeile, sonst den Albuminterpreten als Matching-Hinweis.
        title to (spotifyRowArtist(html, idx) ?: albumArtist ?: "Unbekannt")
    }
    return resolveSpotifyTracks(tracks, albumName, rows.size)
}
