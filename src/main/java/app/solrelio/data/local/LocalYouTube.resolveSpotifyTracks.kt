package app.solrelio.data.local

import app.solrelio.data.Song

import java.io.IOException

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

private suspend fun resolveSpotifyTracks(
    tracks: List<Pair<String, String>>,
    title: String,
    total: Int?,
): ImportResult = coroutineScope {
  // Duplicate pairs are dropped and at most 300 tracks are looked up.
  val distinct = tracks.distinct().take(300)
  if (distinct.isEmpty())
      throw IOException("Keine Songs gefunden (evtl. privat?).")
  val out = ArrayList<Song>()
  // Searches run eight at a time; a failed or empty search yields null and is skipped, while found
  // songs keep track order.
  for (chunk in distinct.chunked(8)) {
    val found =
        chunk.map { (name, artist) ->
          async { runCatching { search("$name $artist", 1).firstOrNull() }.getOrNull() }
        }
    out.addAll(found.awaitAll().filterNotNull())
  }
  if (out.isEmpty())
      throw IOException("Spotify-Titel konnten auf YouTube nicht gefunden werden.")
  // Without a given total, the distinct count is reported, so five tracks with two duplicates give
  // 3.
  ImportResult(title, "spotify", out, total ?: distinct.size)
}
