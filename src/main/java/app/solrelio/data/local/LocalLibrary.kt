package app.solrelio.data.local

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object LocalLibrary {

    suspend fun updatePlaylist(id: String, name: String?, visibility: String?) =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                ensureLoadedLocked()
                _playlists.value = _playlists.value.map { pl ->
                    if (pl.id != id) return@map pl
                    // A null or whitespace-only name keeps the old name; a null visibility keeps
                    // the old visibility.
                    pl.copy(
                        name = name?.trim()?.takeIf { it.isNotEmpty() } ?: pl.name,
                        visibility = visibility ?: pl.visibility
                    )
                }
                // Summaries are rebuilt from the updated list so both stay in step before writing.
                _summaries.value = _playlists.value.map { it.toSummary() }
                writePlaylists(_playlists.value)
            }
        }

}
