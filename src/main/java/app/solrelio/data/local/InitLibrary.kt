package app.solrelio.data.local

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads the library from disk if it has not been loaded yet. */
suspend fun LocalLibrary.init() {
    withContext(Dispatchers.IO) {
        // ensureLoaded switches to the IO dispatcher itself and skips repeat loads.
        LocalLibrary.ensureLoaded()
    }
}
