package app.solrelio.data.local

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
