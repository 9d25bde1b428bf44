/*
 * Exposes the music and playlist calls as suspend functions that hand each request to LocalLibrary
 * or LocalYouTube and wrap the result in a response type. The object keeps no fields of its own,
 * so any shared state sits behind those two objects. Each change method returns its OkResponse
 * only after the underlying call returns, and an exception from that call propagates to the caller
 * instead.
 */
package app.solrelio.data

import app.solrelio.data.local.LocalLibrary
import app.solrelio.data.local.LocalYouTube
import app.solrelio.data.local.importPlaylist
import app.solrelio.data.local.search

/**
 * Local backend: answers music and playlist calls from [LocalLibrary] and [LocalYouTube].
 */
object LocalService {

    // ─── music ────────────────────────────────────────────────────────────

    suspend fun search(q: String): SongsResponse =
        SongsResponse(LocalYouTube.search(q))

    suspend fun liked(): SongsResponse =
        SongsResponse(LocalLibrary.likedSnapshot())

    /**
     * The reply always says liked = true once setLiked returns, even if the song was already
     * liked, because the flag is written here rather than read back.
     */
    suspend fun like(song: Song): OkResponse {
        LocalLibrary.setLiked(song, true)
        return OkResponse(ok = true, liked = true)
    }

    /**
     * Only the videoId from the body is needed, so unliking works without the full Song.
     */
    suspend fun unlike(body: VideoIdBody): OkResponse {
        LocalLibrary.removeLiked(body.videoId)
        return OkResponse(ok = true, liked = false)
    }

    suspend fun recent(): SongsResponse =
        SongsResponse(LocalLibrary.recentSnapshot())

    suspend fun recordPlay(song: Song): OkResponse {
        LocalLibrary.recordPlay(song)
        return OkResponse(ok = true)
    }

    // ─── playlists ────────────────────────────────────────────────────────

    suspend fun playlists(): PlaylistsResponse =
        PlaylistsResponse(LocalLibrary.summaries())

    /**
     * A missing visibility becomes "private" and missing songs become an empty list, so a body
     * with only a name creates an empty private playlist.
     */
    suspend fun createPlaylist(body: CreatePlaylistBody): PlaylistResponse =
        PlaylistResponse(
            LocalLibrary.createPlaylist(
                name = body.name,
                visibility = body.visibility ?: "private",
                songs = body.songs ?: emptyList(),
            ),
        )

    /**
     * Unlike createPlaylist, name and visibility are passed on exactly as received, with no
     * defaults filled in here.
     */
    suspend fun updatePlaylist(id: String, body: UpdatePlaylistBody): OkResponse {
        LocalLibrary.updatePlaylist(id, body.name, body.visibility)
        return OkResponse(ok = true)
    }

    /**
     * The four fields of the import result are copied one by one into an ImportResponse, so a
     * field added to that result is not returned until it is copied here.
     */
    suspend fun importPlaylist(body: ImportPlaylistBody): ImportResponse {
        val r = LocalYouTube.importPlaylist(body.url)
        return ImportResponse(title = r.title, source = r.source, songs = r.songs, total = r.total)
    }

    suspend fun playlist(id: String): PlaylistResponse =
        PlaylistResponse(LocalLibrary.getPlaylist(id))

    suspend fun deletePlaylist(id: String): OkResponse {
        LocalLibrary.deletePlaylist(id)
        return OkResponse(ok = true)
    }

    suspend fun addSongToPlaylist(id: String, song: Song): OkResponse {
        LocalLibrary.addSong(id, song)
        return OkResponse(ok = true)
    }

    /**
     * Songs are removed by videoId alone, so the body does not need the full Song.
     */
    suspend fun removeSongFromPlaylist(id: String, body: VideoIdBody): OkResponse {
        LocalLibrary.removeSong(id, body.videoId)
        return OkResponse(ok = true)
    }
}
