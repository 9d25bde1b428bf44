package app.solrelio.data.local

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Löst im Hintergrund die ersten Songs vorab auf; Fehler werden ignoriert. */
suspend fun prewarm(videoIds: List<String>) {
  withContext(Dispatchers.IO) {
    // Only the first three IDs are resolved, and a failing ID does not stop the rest.
    for (id in videoIds.take(3)) {
      runCatching { resolveStream(id) }
    }
  }
}
