package app.solrelio.data.local

import java.io.IOException

/**
 * Importiert eine Playlist, ein Album oder einen Song per Link.
 *
 * Spotify-Links (Playlist/Album/Song) werden über ihre Titel aufgelöst;
 * alles andere muss eine YouTube-Playlist sein.
 */
@Throws(IOException::class)
internal suspend fun LocalYouTube.importPlaylist(urlOrId: String): LocalYouTube.ImportResult {
    // Trimming first lets a link pasted with spaces or a newline still match, and makes
    // whitespace-only input count as empty.
    val input = urlOrId.trim()
    if (input.isEmpty()) throw IOException("Bitte einen Link einfügen.")

    // Spotify → Titel lesen und auflösen.
    extractSpotifyRef(input)?.let { ref ->
        return when (ref.kind) {
            LocalYouTube.SpotifyKind.PLAYLIST -> importSpotifyPlaylist(ref.id)
            LocalYouTube.SpotifyKind.ALBUM -> importSpotifyAlbum(ref.id)
            LocalYouTube.SpotifyKind.TRACK -> importSpotifyTrack(ref.id)
        }
    }

    // YouTube-Playlist (Link oder bloße ID).
    val ytId = extractYoutubePlaylistId(input)
        ?: throw IOException(
            "Link wird nicht unterstützt (YouTube-/Spotify-Playlist, -Album oder -Song erwartet).",
        )
    // Reached only when the input is not a Spotify link, since the Spotify check runs first.
    return importYoutubePlaylist(ytId)
}
