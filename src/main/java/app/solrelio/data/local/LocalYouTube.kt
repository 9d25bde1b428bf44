package app.solrelio.data.local

import app.solrelio.data.Api
import app.solrelio.data.Song

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lokaler YouTube-Zugang über die InnerTube-Schnittstelle: Suche, Stream-Auflösung und
 * Import von YouTube-Playlists sowie Spotify-Playlists, -Alben und -Songs (über ihre Titel).
 * Alle Anfragen laufen über [Api.client].
 */
object LocalYouTube {

  /** Eine direkt abspielbare Audio-URL; contentLength ist null, wenn YouTube keine Größe nennt. */
  data class ResolvedStream(val url: String, val mimeType: String, val contentLength: Long?)

  /** Ergebnis eines Imports; source ist "youtube" oder "spotify". */
  data class ImportResult(val title: String, val source: String, val songs: List<Song>, val total: Int)

  enum class SpotifyKind { PLAYLIST, ALBUM, TRACK }

  data class SpotifyRef(val kind: SpotifyKind, val id: String)

  /** Eine Player-Variante: Request-Body, Header und optionaler API-Key. */
  class PlayerAttempt(val body: JSONObject, val headers: Map<String, String>, val key: String?)

  private const val WEB_KEY = "AIzaSyAO_FJ2SlqU8Q4STEHLGCilw_Y9_11qcW8"
  private const val WEB_VERSION = "2.20241126.01.00"
  private const val MUSIC_VERSION = "1.20241127.01.00"
  private const val ANDROID_VERSION = "20.10.38"
  private const val IOS_VERSION = "20.10.4"
  private val JSON = "application/json; charset=utf-8".toMediaType()

  /** Stream-URLs laufen nach einigen Stunden ab: Einträge gelten 3 Stunden. */
  private const val CACHE_TTL_MS = 3 * 60 * 60 * 1000L
  internal val cache = ConcurrentHashMap<String, Pair<ResolvedStream, Long>>()

  @Volatile
  var visitorData: String? = null

  /**
   * Löst eine Video-ID auf eine direkt abspielbare Audio-URL auf. Probiert alle
   * Player-Varianten durch und wiederholt einmal bei vorübergehenden Fehlern.
   */
  suspend fun resolveStream(videoId: String, forDownload: Boolean = false): ResolvedStream =
      withContext(Dispatchers.IO) {
        // Downloads get their own cache entry, so a playback result is never reused for a download.
        val cacheKey = if (forDownload) "$videoId#dl" else videoId
        cached(cacheKey)?.let {
          return@withContext it
        }
        if (visitorData == null) ensureVisitorData()

        var lastErr = IOException("Stream konnte nicht aufgelöst werden.")
        // Two rounds over all player variants; only a transient error after the first round leads to
        // a pause and a second round.
        repeat(2) { attempt ->
          for (c in playerAttempts(videoId)) {
            try {
              val resp = postYt("player", c.body, c.headers, c.key)
              val status = resp.optJSONObject("playabilityStatus")
              // A missing playabilityStatus counts as playable.
              val playability = status?.optString("status") ?: "OK"
              if (playability != "OK") {
                lastErr = IOException(playabilityMessage(playability, status))
                continue
              }
              val sd = resp.optJSONObject("streamingData")
              if (sd == null) {
                lastErr = IOException("YouTube liefert keine Stream-Daten (Video evtl. eingeschränkt).")
                continue
              }
              val picked = pickAudioUrl(sd, forDownload)
              if (picked != null) {
                putCache(cacheKey, picked)
                return@withContext picked
              }
              lastErr = IOException("Kein Audio-Stream verfügbar.")
            } catch (e: IOException) {
              lastErr = e
            }
          }
          if (attempt != 0 || !isTransient(lastErr)) throw lastErr
          try {
            // An interrupt only ends the pause early; the second round still runs.
            Thread.sleep(1500L)
          } catch (e: InterruptedException) {}
        }
        throw lastErr
      }

  /** Löst im Hintergrund die ersten Songs vorab auf; Fehler werden ignoriert. */
  suspend fun prewarm(videoIds: List<String>) {
    withContext(Dispatchers.IO) {
      // Only the first three IDs are resolved, and a failing ID does not stop the rest.
      for (id in videoIds.take(3)) {
        runCatching { resolveStream(id) }
      }
    }
  }

  internal suspend fun resolveSpotifyTracks(
      tracks: List<Pair<String, String>>,
      title: String,
      total: Int? = null,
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

  /**
   * Holds a search result together with its isSong flag.
   */
  private data class Hit(val song: Song, val isSong: Boolean)

  /**
   * One audio candidate for picking a URL; len may be null.
   */
  private data class Cand(val url: String, val mime: String, val rate: Int, val len: Long?)

  // ─── Suche ────────────────────────────────────────────────────────────

  /** YouTube-Music-Suche; Songs stehen vor Videos. */
  internal fun musicSearch(q: String, limit: Int): List<Song> {
    val resp = postYt("search", clientBody("WEB_REMIX", MUSIC_VERSION).put("query", q), emptyMap(), WEB_KEY, "music.youtube.com")
    val hits = findAll(resp, "musicResponsiveListItemRenderer").mapNotNull { r ->
      val cols = r.optJSONArray("flexColumns") ?: return@mapNotNull null
      fun col(i: Int) = cols.optJSONObject(i)?.optJSONObject("musicResponsiveListItemFlexColumnRenderer")
          ?.optJSONObject("text")?.optJSONArray("runs")
      val titleRun = col(0)?.optJSONObject(0) ?: return@mapNotNull null
      val watch = titleRun.optJSONObject("navigationEndpoint")?.optJSONObject("watchEndpoint")
      val id = watch?.optString("videoId")?.takeIf { it.isNotEmpty() }
          ?: r.optJSONObject("playlistItemData")?.optString("videoId")?.takeIf { it.isNotEmpty() }
          ?: return@mapNotNull null
      val type = watch?.optJSONObject("watchEndpointMusicSupportedConfigs")
          ?.optJSONObject("watchEndpointMusicConfig")?.optString("musicVideoType")
      val meta = col(1)?.let { runs -> (0 until runs.length()).map { runs.optJSONObject(it)?.optString("text").orEmpty() } }.orEmpty()
      val artist = meta.firstOrNull { it.isNotBlank() && it.trim() != "•" } ?: "Unbekannt"
      val duration = meta.asReversed().firstNotNullOfOrNull { parseDuration(it) }
      val thumbs = r.optJSONObject("thumbnail")?.optJSONObject("musicThumbnailRenderer")
      Hit(Song(youtubeVideoId = id, title = titleRun.optString("text"), artist = artist,
          thumbnail = lastThumb(thumbs), duration = duration), type == "MUSIC_VIDEO_TYPE_ATV")
    }
    return (hits.filter { it.isSong } + hits.filterNot { it.isSong }).map { it.song }
        .distinctBy { it.youtubeVideoId }.take(limit)
  }

  /** Normale YouTube-Websuche (Videos). */
  internal fun webSearch(q: String, limit: Int): List<Song> {
    val resp = postYt("search", clientBody("WEB", WEB_VERSION).put("query", q), emptyMap(), WEB_KEY)
    return findAll(resp, "videoRenderer").mapNotNull { v ->
      val id = v.optString("videoId").takeIf { it.isNotEmpty() } ?: return@mapNotNull null
      Song(youtubeVideoId = id, title = text(v.optJSONObject("title")) ?: return@mapNotNull null,
          artist = text(v.optJSONObject("ownerText")) ?: "Unbekannt", thumbnail = lastThumb(v),
          duration = text(v.optJSONObject("lengthText"))?.let { parseDuration(it) })
    }.distinctBy { it.youtubeVideoId }.take(limit)
  }

  // ─── Streams ──────────────────────────────────────────────────────────

  internal fun cached(key: String): ResolvedStream? {
    val (stream, at) = cache[key] ?: return null
    if (System.currentTimeMillis() - at > CACHE_TTL_MS) { cache.remove(key); return null }
    return stream
  }

  internal fun putCache(key: String, stream: ResolvedStream) {
    cache[key] = stream to System.currentTimeMillis()
  }

  /** Holt eine visitorData-Kennung; ohne sie antworten manche Clients nicht. Fehler werden ignoriert. */
  internal fun ensureVisitorData() {
    runCatching {
      val resp = postYt("visitor_id", clientBody("WEB", WEB_VERSION), emptyMap(), WEB_KEY)
      visitorData = resp.optJSONObject("responseContext")?.optString("visitorData")?.takeIf { it.isNotEmpty() }
    }
  }

  /** Die Player-Varianten in der Reihenfolge, in der sie probiert werden. */
  internal fun playerAttempts(videoId: String): List<PlayerAttempt> {
    fun attempt(name: String, version: String, id: Int, ua: String, key: String?, extra: JSONObject.() -> Unit = {}) =
        PlayerAttempt(
            clientBody(name, version, extra).put("videoId", videoId).put("contentCheckOk", true).put("racyCheckOk", true),
            buildMap {
              put("User-Agent", ua)
              put("X-YouTube-Client-Name", id.toString())
              put("X-YouTube-Client-Version", version)
              visitorData?.let { put("X-Goog-Visitor-Id", it) }
            },
            key,
        )
    return listOf(
        attempt("ANDROID", ANDROID_VERSION, 3, "com.google.android.youtube/$ANDROID_VERSION (Linux; U; Android 14)", null) {
          put("androidSdkVersion", 34); put("osName", "Android"); put("osVersion", "14")
        },
        attempt("IOS", IOS_VERSION, 5, "com.google.ios.youtube/$IOS_VERSION (iPhone16,2; U; CPU iOS 18_1 like Mac OS X)", null) {
          put("deviceMake", "Apple"); put("osName", "iPhone")
        },
        attempt("WEB_REMIX", MUSIC_VERSION, 67, "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 Chrome/126.0 Safari/537.36", WEB_KEY),
    )
  }

  /** POST an die InnerTube-Schnittstelle; liefert das JSON oder wirft IOException bei HTTP-Fehlern. */
  internal fun postYt(
      endpoint: String,
      body: JSONObject,
      headers: Map<String, String>,
      key: String?,
      host: String = "www.youtube.com",
  ): JSONObject {
    val url = "https://$host/youtubei/v1/$endpoint?prettyPrint=false" + (key?.let { "&key=$it" } ?: "")
    val req = Request.Builder().url(url).post(body.toString().toRequestBody(JSON))
    headers.forEach { (k, v) -> req.header(k, v) }
    Api.client.newCall(req.build()).execute().use { resp ->
      if (!resp.isSuccessful) throw IOException("YouTube-Anfrage fehlgeschlagen (HTTP ${resp.code})")
      val text = resp.body?.string() ?: throw IOException("YouTube-Anfrage fehlgeschlagen (leere Antwort)")
      return try { JSONObject(text) } catch (e: Exception) { throw IOException("YouTube-Antwort unlesbar") }
    }
  }

  internal fun playabilityMessage(status: String, obj: JSONObject?): String {
    val reason = obj?.optString("reason")?.takeIf { it.isNotBlank() }
    return when (status) {
      "LOGIN_REQUIRED" -> "Video erfordert eine Anmeldung (evtl. altersbeschränkt)"
      "UNPLAYABLE" -> "Video nicht abspielbar"
      "ERROR" -> "Video nicht verfügbar"
      else -> "Wiedergabe nicht möglich ($status)"
    } + (reason?.let { ": $it" } ?: ".")
  }

  /** Zeitüberschreitungen, Verbindungsfehler, HTTP 429 und 5xx lohnen einen zweiten Versuch. */
  internal fun isTransient(e: IOException): Boolean =
      e is SocketTimeoutException || e is ConnectException ||
          Regex("""HTTP (429|5\d\d)""").containsMatchIn(e.message ?: "")

  /**
   * Wählt aus streamingData das reine Audioformat mit direkter URL und der höchsten Bitrate.
   * Für Downloads zählen zuerst Formate mit bekannter Größe (für den segmentierten Download).
   */
  internal fun pickAudioUrl(sd: JSONObject, forDownload: Boolean): ResolvedStream? {
    val formats = sd.optJSONArray("adaptiveFormats") ?: return null
    val cands = (0 until formats.length()).mapNotNull { i ->
      val f = formats.optJSONObject(i) ?: return@mapNotNull null
      val mime = f.optString("mimeType")
      val url = f.optString("url").takeIf { it.isNotEmpty() } ?: return@mapNotNull null
      if (!mime.startsWith("audio/")) return@mapNotNull null
      Cand(url, mime, f.optInt("bitrate"), f.optString("contentLength").toLongOrNull())
    }
    val best = cands.sortedWith(compareByDescending<Cand> { forDownload && it.len != null }.thenByDescending { it.rate })
        .firstOrNull() ?: return null
    return ResolvedStream(best.url, best.mime, best.len)
  }

  // ─── Import ───────────────────────────────────────────────────────────

  /** Spotify-Link (mit oder ohne Sprachpräfix und Query) → Art und ID. */
  internal fun extractSpotifyRef(input: String): SpotifyRef? {
    val m = Regex("""open\.spotify\.com/(?:[\w-]+/)?(playlist|album|track)/([A-Za-z0-9]+)""").find(input) ?: return null
    return SpotifyRef(SpotifyKind.valueOf(m.groupValues[1].uppercase()), m.groupValues[2])
  }

  /** list= aus einem YouTube-/YouTube-Music-Link oder eine bloße Playlist-ID. */
  internal fun extractYoutubePlaylistId(input: String): String? {
    if (Regex("""(youtube\.com|youtu\.be)""").containsMatchIn(input)) {
      return Regex("""[?&]list=([A-Za-z0-9_-]+)""").find(input)?.groupValues?.get(1)
    }
    return input.takeIf { Regex("""^(PL|OL|RD|UU|FL|LL)[A-Za-z0-9_-]{10,}$""").matches(it) }
  }

  /** Lädt eine YouTube-Playlist über browse und folgt allen Fortsetzungen. */
  internal suspend fun importYoutubePlaylist(playlistId: String): ImportResult = withContext(Dispatchers.IO) {
    var resp = postYt("browse", clientBody("WEB", WEB_VERSION).put("browseId", "VL$playlistId"), emptyMap(), WEB_KEY)
    val title = resp.optJSONObject("metadata")?.optJSONObject("playlistMetadataRenderer")?.optString("title")
        ?.takeIf { it.isNotEmpty() } ?: "YouTube-Playlist"
    val songs = ArrayList<Song>()
    for (page in 0 until 100) {
      findAll(resp, "playlistVideoRenderer").forEach { v ->
        val id = v.optString("videoId").takeIf { it.isNotEmpty() } ?: return@forEach
        songs.add(Song(youtubeVideoId = id, title = text(v.optJSONObject("title")) ?: "Ohne Titel",
            artist = text(v.optJSONObject("shortBylineText")) ?: "Unbekannt", thumbnail = lastThumb(v),
            duration = v.optString("lengthSeconds").toLongOrNull()))
      }
      val token = findAll(resp, "continuationCommand").firstOrNull()?.optString("token")?.takeIf { it.isNotEmpty() } ?: break
      resp = postYt("browse", clientBody("WEB", WEB_VERSION).put("continuation", token), emptyMap(), WEB_KEY)
    }
    val distinct = songs.distinctBy { it.youtubeVideoId }
    if (distinct.isEmpty()) throw IOException("Keine Songs in der Playlist gefunden (evtl. privat?).")
    ImportResult(title, "youtube", distinct, distinct.size)
  }

  /** Titel und (Titel, Künstler)-Liste von Spotifys Embed-Seite; null, wenn sie keine liefert. */
  internal fun spotifyEmbedTracks(kind: String, id: String): Pair<String, List<Pair<String, String>>>? = runCatching {
    val html = getHtml("https://open.spotify.com/embed/$kind/$id", "Mozilla/5.0 (X11; Linux x86_64) Chrome/126.0 Safari/537.36")
    val json = Regex("""<script id="__NEXT_DATA__"[^>]*>(.*?)</script>""", RegexOption.DOT_MATCHES_ALL).find(html)
        ?.groupValues?.get(1) ?: return@runCatching null
    val entity = JSONObject(json).optJSONObject("props")?.optJSONObject("pageProps")?.optJSONObject("state")
        ?.optJSONObject("data")?.optJSONObject("entity") ?: return@runCatching null
    val list = entity.optJSONArray("trackList") ?: return@runCatching null
    val tracks = (0 until list.length()).mapNotNull { i ->
      val t = list.optJSONObject(i) ?: return@mapNotNull null
      t.optString("title").takeIf { it.isNotBlank() }?.let { it to t.optString("subtitle").ifBlank { "Unbekannt" } }
    }
    if (tracks.isEmpty()) null
    else (entity.optString("name").ifBlank { entity.optString("title") }.ifBlank { "Spotify-Import" }) to tracks
  }.getOrNull()

  internal fun getHtml(url: String, userAgent: String): String {
    val req = Request.Builder().url(url).header("User-Agent", userAgent).header("Accept-Language", "de-DE,de;q=0.9").build()
    Api.client.newCall(req).execute().use { resp ->
      if (!resp.isSuccessful) throw IOException("Spotify-Seite nicht erreichbar (HTTP ${resp.code})")
      return resp.body?.string() ?: throw IOException("Spotify-Seite leer")
    }
  }

  /** Inhalt eines og:-Meta-Tags, HTML-Entities dekodiert. */
  internal fun spotifyMeta(html: String, property: String): String? {
    val p = Regex.escape(property)
    val m = Regex("""<meta[^>]+property="$p"[^>]+content="([^"]*)"""").find(html)
        ?: Regex("""<meta[^>]+content="([^"]*)"[^>]+property="$p"""").find(html) ?: return null
    return decodeEntities(m.groupValues[1]).trim()
  }

  /** Titel der Trackzeilen der Seite, jeweils mit der Position der Zeile im HTML. */
  internal fun spotifyRows(html: String): List<Pair<String, Int>> =
      Regex("""data-testid="tracklist-row".*?<a[^>]+href="/track/[A-Za-z0-9]+"[^>]*>(?:<[^>]+>)*([^<]+)""", RegexOption.DOT_MATCHES_ALL)
          .findAll(html).map { decodeEntities(it.groupValues[1]).trim() to it.range.first }
          .filter { it.first.isNotEmpty() }.toList()

  /** Erster Künstler-Link der Trackzeile ab [idx], bis zur nächsten Zeile. */
  internal fun spotifyRowArtist(html: String, idx: Int): String? {
    val next = html.indexOf("data-testid=\"tracklist-row\"", idx + 1).let { if (it < 0) html.length else it }
    val m = Regex("""<a[^>]+href="/artist/[A-Za-z0-9]+"[^>]*>([^<]+)</a>""").find(html.substring(idx, next)) ?: return null
    return decodeEntities(m.groupValues[1]).trim().takeIf { it.isNotEmpty() }
  }

  // ─── Hilfen ───────────────────────────────────────────────────────────

  private fun clientBody(name: String, version: String, extra: JSONObject.() -> Unit = {}): JSONObject {
    val client = JSONObject().put("clientName", name).put("clientVersion", version).put("hl", "de").put("gl", "DE")
    visitorData?.let { client.put("visitorData", it) }
    client.extra()
    return JSONObject().put("context", JSONObject().put("client", client))
  }

  /** Alle Objekte unter [key], in Dokumentreihenfolge, beliebig tief. */
  private fun findAll(node: Any?, key: String, out: MutableList<JSONObject> = ArrayList()): List<JSONObject> {
    when (node) {
      is JSONObject -> node.keys().forEach { k ->
        val v = node.opt(k)
        if (k == key && v is JSONObject) out.add(v) else findAll(v, key, out)
      }
      is JSONArray -> for (i in 0 until node.length()) findAll(node.opt(i), key, out)
    }
    return out
  }

  /** simpleText oder die aneinandergereihten runs eines Textobjekts. */
  private fun text(o: JSONObject?): String? {
    if (o == null) return null
    o.optString("simpleText").takeIf { it.isNotEmpty() }?.let { return it }
    val runs = o.optJSONArray("runs") ?: return null
    return (0 until runs.length()).joinToString("") { runs.optJSONObject(it)?.optString("text").orEmpty() }.takeIf { it.isNotEmpty() }
  }

  private fun lastThumb(o: JSONObject?): String {
    val arr = o?.optJSONObject("thumbnail")?.optJSONArray("thumbnails") ?: return ""
    return arr.optJSONObject(arr.length() - 1)?.optString("url").orEmpty()
  }

  /** "3:45" → 225, "1:02:03" → 3723; sonst null. */
  private fun parseDuration(s: String): Long? {
    val parts = s.trim().split(":")
    if (parts.size !in 2..3 || parts.any { it.isEmpty() || !it.all(Char::isDigit) }) return null
    return parts.fold(0L) { acc, p -> acc * 60 + p.toLong() }
  }

  private fun decodeEntities(s: String): String =
      Regex("""&(#x[0-9a-fA-F]+|#\d+|amp|quot|apos|lt|gt|nbsp);""").replace(s) { m ->
        when (val e = m.groupValues[1]) {
          "amp" -> "&"; "quot" -> "\""; "apos" -> "'"; "lt" -> "<"; "gt" -> ">"; "nbsp" -> " "
          else -> String(Character.toChars(if (e.startsWith("#x")) e.substring(2).toInt(16) else e.substring(1).toInt()))
        }
      }
}
