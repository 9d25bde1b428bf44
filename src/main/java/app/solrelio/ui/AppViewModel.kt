/*
 * Exposes the locally stored library to the UI as StateFlows and forwards user actions to
 * LocalLibrary on the view model's coroutine scope. Four read-only flows mirror LocalLibrary
 * flows, and the UI sees every mutation only through them, since each action is a fire-and-forget
 * launch. A pending search query is kept separately as a one-shot handoff: requestSearch sets it
 * and consumeSearch takes it.
 */
package app.solrelio.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.solrelio.data.PlaylistSummary
import app.solrelio.data.Song
import app.solrelio.data.local.LocalLibrary
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Hält alle lokalen Daten (liked, playlists, recent, pendingSearch) und die
 * View-associated Mutationen. Daten kommen aus LocalLibrary (app.solrelio.data.local).
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Eagerly starts collecting when the view model is built, so the UI reads the empty default
     * until LocalLibrary first emits; the other three flows behave the same way.
     */
    val likedSongs: StateFlow<List<Song>> = LocalLibrary.likedFlow.stateIn(
        viewModelScope, SharingStarted.Eagerly, emptyList()
    )
    val likedIds: StateFlow<Set<String>> = LocalLibrary.likedIdsFlow.stateIn(
        viewModelScope, SharingStarted.Eagerly, emptySet()
    )
    val playlists: StateFlow<List<PlaylistSummary>> = LocalLibrary.summariesFlow.stateIn(
        viewModelScope, SharingStarted.Eagerly, emptyList()
    )
    val recent: StateFlow<List<Song>> = LocalLibrary.recentFlow.stateIn(
        viewModelScope, SharingStarted.Eagerly, emptyList()
    )

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _pendingSearch = MutableStateFlow<String?>(null)
    val pendingSearch: StateFlow<String?> = _pendingSearch.asStateFlow()

    fun requestSearch(query: String) { _pendingSearch.value = query }
    /**
     * Reading and clearing are two separate steps, not an atomic swap. A second call returns null
     * until requestSearch runs again, so a query is handed out only once.
     */
    fun consumeSearch(): String? {
        val q = _pendingSearch.value
        _pendingSearch.value = null
        return q
    }

    // ---- Library ----

    fun refreshLibrary() {
        // refreshLibrary and refreshRecent launch the same ensureLoaded call.
        viewModelScope.launch { LocalLibrary.ensureLoaded() }
    }
    fun refreshRecent() {
        viewModelScope.launch { LocalLibrary.ensureLoaded() }
    }
    fun toggleLike(song: Song) {
        viewModelScope.launch { LocalLibrary.toggleLike(song) }
    }

    // ---- Playlists ----

    fun createPlaylist(name: String, visibility: String = "private") {
        viewModelScope.launch { LocalLibrary.createPlaylist(name, visibility, emptyList()) }
    }

    fun addSongToPlaylist(playlistId: String, song: Song) {
        viewModelScope.launch { LocalLibrary.addSong(playlistId, song) }
    }

    // ---- Bibliothek: die gespeicherten Songs sind die Favoriten ----

    val libraryIds: Set<String> get() = likedIds.value

    /**
     * Removes the song from the liked set; libraryIds reflects this only after likedIds emits the
     * new set.
     */
    fun removeFromLibrary(videoId: String) {
        viewModelScope.launch { LocalLibrary.removeLiked(videoId) }
    }
}
