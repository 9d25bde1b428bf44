/*
 * Fetches a Spotify track page, reads the title and artist from its meta tags, and resolves that
 * single pair through resolveSpotifyTracks.
 */
package app.solrelio.data.local

import java.io.IOException

/** Importiert einen einzelnen Spotify-Song. */
@Throws(IOException::class)
internal suspend fun LocalYouTube.importSpotifyTrack(trackId: String): LocalYouTube.ImportResult {
    val html = getHtml(
        "https://open.spotify.com/track/$trackId",
        "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/126.0 Mobile Safari/537.36",
    )
    // A missing or empty og:title aborts the import with an IOException before any lookup happens.
    val title = spotifyMeta(html, "og:title")?.takeIf { it.isNotEmpty() }
        ?: throw IOException("Spotify-Song nicht gefunden (evtl. privat?).")
    // og:description beginnt oft mit „Künstler · Album…".
    val artist = spotifyMeta(html, "og:description")?.substringBefore("·")?.trim()
        ?.takeIf { it.isNotEmpty() } ?: "Unbekannt"
    // The track title also serves as the name of the import result.
    return resolveSpotifyTracks(listOf(title to artist), title)
}
